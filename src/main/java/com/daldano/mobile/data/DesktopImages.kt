/*
 * Turns a picked image into a small Base64 JPEG and checks the folders and images sections of a
 * profile. encode caps the input at 8 MiB and reads only the bounds first. It then decodes with a
 * power-of-two sample size, shrinks the result to fit 320 x 180 and lowers JPEG quality until the
 * output fits 12 KiB. validate checks folder ids, names and app lists, and allows each app in only
 * one folder. For images it checks the count, per-image and total size, the JPEG markers and the
 * dimensions.
 */
package com.daldano.mobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.InputStream

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

object DesktopImages {
    const val MAX_BYTES = 12 * 1024
    const val TOTAL_BYTES = 24 * 1024
    private const val SOURCE_LIMIT = 8 * 1024 * 1024
    private const val MAX_WIDTH = 320
    private const val MAX_HEIGHT = 180
    private val base64 = Regex("[A-Za-z0-9+/]+={0,2}")
    private val packageName = Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+")

    fun encode(input: InputStream): String {
        val source = input.use {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = it.read(buffer)
                if (read < 0) break
                // The check runs before writing, so the buffer never grows past SOURCE_LIMIT; the
                // read that would cross the limit throws.
                if (output.size() + read > SOURCE_LIMIT) throw IllegalArgumentException("Choose an image smaller than 8 MiB")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // If BitmapFactory cannot recognise the data, these bounds fall outside 1..20_000 and the
        // image is rejected.
        require(bounds.outWidth in 1..20_000 && bounds.outHeight in 1..20_000) { "Cannot read this image" }
        val sample = BitmapFactory.Options().apply {
            inSampleSize = 1
            // For example, 4000 x 3000 against 640 x 360: a sample of 8 gives 500 x 375, and 375
            // is still over 360, so the loop stops at 16, giving 250 x 187.
            while (bounds.outWidth / inSampleSize > MAX_WIDTH * 2 || bounds.outHeight / inSampleSize > MAX_HEIGHT * 2) {
                inSampleSize *= 2
            }
        }
        val decoded = checkNotNull(BitmapFactory.decodeByteArray(source, 0, source.size, sample)) { "Cannot read this image" }
        // Capping at 1 means images are never enlarged. 250 x 187 scales by 180/187 to about 240 x
        // 180, and max(1, …) keeps a very thin image from reaching zero.
        val scale = min(1f, min(MAX_WIDTH.toFloat() / decoded.width, MAX_HEIGHT.toFloat() / decoded.height))
        val bitmap = Bitmap.createScaledBitmap(
            decoded,
            max(1, (decoded.width * scale).toInt()),
            max(1, (decoded.height * scale).toInt()),
            true,
        )
        // createScaledBitmap can return the same instance when the size does not change, so
        // recycling it here would destroy the bitmap about to be compressed.
        if (bitmap != decoded) decoded.recycle()
        try {
            listOf(85, 70, 55, 40, 25).forEach { quality ->
                val output = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                // This return leaves encode itself, and the finally block still recycles the
                // bitmap.
                if (output.size() <= MAX_BYTES) return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
            }
        } finally {
            bitmap.recycle()
        }
        // Reached only when even quality 25 exceeds 12 KiB.
        throw IllegalStateException("Image is too detailed. Choose a simpler image.")
    }

    fun validate(profile: JSONObject) {
        val folders = profile.optJSONObject("folders")
        require(!profile.has("folders") || folders != null) { "Invalid folders" }
        // One set is shared by all folders, so add returns false for an app already seen in any
        // earlier folder.
        val assigned = linkedSetOf<String>()
        folders?.let {
            require(it.length() <= 30)
            it.keys().forEach { folderId ->
                require(DesktopFolders.isFolder(folderId))
                val folder = it.getJSONObject(folderId)
                // Exactly two keys, and name and apps are both required, so no extra keys can be
                // present.
                require(folder.length() == 2)
                val name = folder.get("name") as? String
                require(name != null && name.isNotBlank() && name.length <= 60 &&
                    name.none { char -> char.isISOControl() || Character.getType(char) == Character.FORMAT.toInt() })
                val apps = folder.getJSONArray("apps")
                require(apps.length() <= 100)
                repeat(apps.length()) { index ->
                    val app = apps.get(index) as? String
                    require(app != null && app.length <= 256 && app.matches(packageName) &&
                        !app.startsWith("${DesktopFolders.ROOT}/") && assigned.add(app)) {
                        "Duplicate, nested or invalid folder app"
                    }
                }
            }
        }

        val images = profile.optJSONObject("images")
        require(!profile.has("images") || images != null)
        if (images == null) return
        require(images.length() <= 12)
        var total = 0
        images.keys().forEach { app ->
            require(app.length <= 256 && app.matches(packageName) && !app.startsWith("${DesktopFolders.ROOT}/"))
            val value = images.get(app) as? String
            // 16384 Base64 characters decode to at most 12288 bytes, which equals MAX_BYTES.
            require(value != null && value.length <= 16384)
            require(base64.matches(value))
            val bytes = Base64.decode(value, Base64.NO_WRAP)
            total += bytes.size
            // total is increased before the check, so the image that pushes the sum past 24 KiB
            // fails; two full 12 KiB images just fit.
            require(bytes.size in 4..MAX_BYTES && total <= TOTAL_BYTES) { "Images exceed 24 KiB total" }
            // FF D8 and FF D9 are the JPEG start and end markers; the size of at least 4 keeps
            // these indexes in range.
            require(bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte() &&
                bytes[bytes.size - 2] == 0xff.toByte() && bytes.last() == 0xd9.toByte()) { "JPEG required" }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            require(bounds.outWidth in 1..MAX_WIDTH && bounds.outHeight in 1..MAX_HEIGHT) { "Image exceeds 320 x 180" }
            // A full decode proves the data between the markers is readable, and the bitmap is
            // freed at once.
            checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) { "Cannot read this image" }.recycle()
        }
    }
}
