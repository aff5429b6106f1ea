/*
 * Turns a photo into a landscape 16:9 JPEG wallpaper at most WIDTH pixels wide, or returns null.
 * `open` is called up to three times and must return a fresh stream each time: once for the
 * bounds, once for the EXIF rotation and once for the sampled decode. The decoded bitmap is
 * rotated upright, centre-cropped to 16:9, scaled down if needed, and then JPEG-compressed toward
 * MAX_BYTES. Any exception makes the result null.
 */
package com.daldano.mobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.roundToInt

object Wallpaper {
    const val WIDTH = 1920
    const val HEIGHT = 1080
    const val MAX_BYTES = 600 * 1024

    fun fromPhoto(originalBytes: Long, open: () -> InputStream): WallpaperImage? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Unreadable EXIF data counts as no rotation rather than failing the whole conversion.
        val rotation = runCatching { open().use { exifRotation(ExifInterface(it)) } }.getOrDefault(0)
        // For a 90 or 270 degree rotation, width and height swap, so the sample size is judged on
        // the upright image.
        val orientedWidth = if (rotation % 180 == 0) bounds.outWidth else bounds.outHeight
        val orientedHeight = if (rotation % 180 == 0) bounds.outHeight else bounds.outWidth
        // Largest power-of-two sample size that still keeps the 16:9 crop at least WIDTH pixels wide.
        var sample = 1
        // For an upright 8000x6000 photo, the check at sample 1 gives min(4000, 5333) ≥ 1920 and
        // at sample 2 gives min(2000, 2666) ≥ 1920. At sample 4 it gives min(1000, …) < 1920, so
        // the loop stops and decodes at sample 4.
        while (minOf(orientedWidth / (sample * 2), orientedHeight / (sample * 2) * 16 / 9) >= WIDTH) {
            sample *= 2
        }

        var bitmap = open().use { input ->
            BitmapFactory.decodeStream(
                input,
                null,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        } ?: return null
        if (rotation != 0) {
            val width = bitmap.width
            val height = bitmap.height
            val rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, Matrix().apply {
                postRotate(rotation.toFloat())
            }, true)
            // createBitmap may return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if (rotated !== bitmap) bitmap.recycle()
            bitmap = rotated
        }
        bitmap = cropTo16x9(bitmap)
        val outputWidth = minOf(WIDTH, bitmap.width)
        // The height is derived from the width, so a 1920-wide crop gives 1080.
        val outputHeight = (outputWidth * 9f / 16).roundToInt()
        if (bitmap.width != outputWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, outputWidth, outputHeight, true)
        }

        var quality = 85
        var jpeg = bitmap.compress(quality)
        // Quality steps 85, 75, 65, 55. If the JPEG is still over MAX_BYTES at 55, it is kept
        // anyway.
        while (jpeg.size > MAX_BYTES && quality > 55) {
            quality -= 10
            jpeg = bitmap.compress(quality)
        }
        WallpaperImage(jpeg, bitmap.width, bitmap.height, originalBytes)
    }.getOrNull()

    private fun cropTo16x9(bitmap: Bitmap): Bitmap {
        // For 4000x3000, the target height is 2250, so rows start at 375. For 4000x2000, the
        // target height is 2250, which exceeds 2000, so the width becomes 3555 with a left offset
        // of 222.
        val targetHeight = bitmap.width * 9 / 16
        return if (targetHeight <= bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, (bitmap.height - targetHeight) / 2, bitmap.width, targetHeight.coerceAtLeast(1))
        } else {
            val targetWidth = bitmap.height * 16 / 9
            Bitmap.createBitmap(bitmap, (bitmap.width - targetWidth) / 2, 0, targetWidth.coerceAtLeast(1), bitmap.height)
        }
    }

    private fun Bitmap.compress(quality: Int): ByteArray =
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    private fun exifRotation(exif: ExifInterface): Int =
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
