/*
 * Builds a JSON feedback report from a FeedbackDraft plus fixed app and device fields, and posts
 * it off the main thread. payload trims the message and email, appends the tail of a non-blank
 * log, and base64-encodes an optional screenshot. send serializes that object and hands it to the
 * injected Http. It reports success only for a 200–202 reply whose JSON has "success" set to true.
 * shrinkScreenshot separately downscales and JPEG-compresses a captured image. The default Http
 * uses HttpURLConnection with redirects off, fixed timeouts and a capped reply read.
 */
package com.daldano.mobile.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Builds and sends feedback payloads to the feedback endpoint.
 * HTTP is injected.
 */
class DaldaNoFeedback(
    private val version: String,
    private val device: String,
    private val os: String,
    private val userId: String,
    private val http: Http = Http.URL_CONNECTION,
) {
    companion object {
        const val ENDPOINT = "https://api.tvapp.example/tv/feedback"
        const val APP_NAME = "DaldaNo"
        /**
         * The log is cut with takeLast, so the most recent 20,000 characters are kept and the
         * oldest are dropped.
         */
        private const val MAX_LOG = 20_000

        fun shrinkScreenshot(bytes: ByteArray): ByteArray? = try {
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            // Caps the longest side at 1280 px: a 2560x1440 image gives scale 0.5 and becomes
            // 1280x720, while smaller images keep scale 1 and are not resized.
            val scale = min(1f, 1280f / maxOf(src.width, src.height))
            val bmp = if (scale < 1f) Bitmap.createScaledBitmap(
                src, (src.width * scale).toInt(), (src.height * scale).toInt(), true
            ) else src
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 70, out)
            out.toByteArray()
        } catch (t: Throwable) {
            null
        }
    }

    fun interface Http {
        @Throws(IOException::class)
        fun post(url: String, json: String): Pair<Int, String?>

        companion object {
            val URL_CONNECTION = Http { url, json ->
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    c.requestMethod = "POST"
                    // Redirects are not followed, so a 3xx reply returns its code with a null
                    // body, and send then reports failure.
                    c.instanceFollowRedirects = false
                    c.connectTimeout = 15_000
                    c.readTimeout = 45_000
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json")
                    c.outputStream.use { it.write(json.toByteArray()) }
                    val code = c.responseCode
                    // Reply bodies longer than 8192 chars are discarded.
                    val body = if (code in 200..299) c.inputStream.bufferedReader().use { reader ->
                        val buf = CharArray(8193)
                        var n = 0
                        // Reads at most one character past the 8192 limit, which is enough to tell
                        // that a reply is over the limit without reading it whole.
                        while (n < 8193) {
                            val read = reader.read(buf, n, 8193 - n)
                            if (read < 0) break
                            n += read
                        }
                        if (n > 8192) null else String(buf, 0, n)
                    } else null
                    code to body
                } finally {
                    c.disconnect()
                }
            }
        }
    }

    fun payload(d: FeedbackDraft): JSONObject = JSONObject().apply {
        put("app", APP_NAME)
        put("type", d.kind.wire)
        val message = d.message.trim()
        val log = d.log?.takeIf { it.isNotBlank() }
        put(
            "feedback",
            if (log == null) message else "$message\n\n--- DaldaNo log ---\n" + log.takeLast(MAX_LOG),
        )
        put("page", d.page)
        put("platform", "android")
        put("version", version)
        put("device", device)
        put("os", os)
        put("email", d.email.trim())
        put("user_id", userId)
        put("source", "in-app")
        // NO_WRAP keeps the base64 text on a single line.
        d.screenshot?.let { put("screenshot_base64", Base64.encodeToString(it, Base64.NO_WRAP)) }
    }

    suspend fun send(d: FeedbackDraft): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val body = payload(d).toString()
            val (code, reply) = http.post(Servers.url(ENDPOINT), body)
            // A reply that is not JSON throws here, and runCatching turns that, like any
            // IOException from post, into false.
            code in setOf(200, 201, 202) && reply != null && JSONObject(reply).opt("success") == true
        }.getOrDefault(false)
    }
}
