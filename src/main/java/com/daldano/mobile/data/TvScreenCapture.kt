/*
 * Takes a screenshot on the device through a TvShell, copies the PNG back and decodes it
 * downsampled to at most about 1280 pixels per side. All steps share a four-second limit, and a
 * timeout, bad size or error yields null. The temporary device file is removed in every outcome.
 */
package com.daldano.mobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.daldano.core.ops.TvShell

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object TvScreenCapture {
    suspend fun capture(shell: TvShell): Bitmap? = withContext(Dispatchers.IO) {
        // The random UUID keeps concurrent captures from overwriting each other's file.
        val path = "/data/local/tmp/daldano-screen-${UUID.randomUUID()}.png"
        // Removes the temporary screenshot from the device, even when the caller was cancelled.
        suspend fun cleanup() = withContext(NonCancellable) {
            try { withTimeoutOrNull(1_000) { shell.run("rm -f $path") } } catch (e: Exception) { }
        }

        try {
            withTimeoutOrNull(4_000) {
                shell.run("toybox timeout 3 screencap -p $path")
                // Missing-file or non-numeric stat output parses to null and aborts.
                val size = shell.run("stat -c %s $path").trim().toLongOrNull() ?: return@withTimeoutOrNull null
                if (size !in 1..(8L * 1024L * 1024L)) return@withTimeoutOrNull null

                val bytes = shell.pull(path) ?: return@withTimeoutOrNull null
                // A size mismatch means a truncated pull.
                if (bytes.size.toLong() != size) return@withTimeoutOrNull null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth !in 1..16_384 || bounds.outHeight !in 1..16_384) return@withTimeoutOrNull null
                var sample = 1
                // Example: 1920x1080 gives 1920 > 1280, so sample becomes 2 and the bitmap decodes
                // at 960x540.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1_280) sample *= 2
                BitmapFactory.decodeByteArray(
                    bytes,
                    0,
                    bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = sample },
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so the generic catch below doesn't swallow cancellation.
            throw e
        } catch (e: Exception) {
            null
        } finally {
            cleanup()
        }
    }
}
