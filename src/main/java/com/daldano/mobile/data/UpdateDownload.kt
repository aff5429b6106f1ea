/*
 * Downloads an update file over HTTP and keeps it only if its size and SHA-256 match the
 * UpdateInfo metadata. download checks the response code and length, then passes the stream to
 * copy, which writes the file under size caps and then calls verify. If anything in copy throws,
 * including the active callback, the partial file is deleted and the error is rethrown. active
 * runs before each read and once more before verification.
 */
package com.daldano.mobile.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest

object UpdateDownload {
    /**
     * 200 MiB (209,715,200 bytes), the upper limit for both sizeBytes and the bytes copy accepts.
     */
    const val MAX_BYTES = 200L * 1024 * 1024
    /**
     * Volatile so that allowedUrl sees a base replaced from another thread; an empty base rejects
     * every URL.
     */
    @Volatile var apiBase: String = Servers.url("https://api.app-host.example/tv/")

    // Only URLs with the API base's scheme (https unless Servers points elsewhere), host and port, below the API base path, without user info, fragment, dot segments or escapes.
    fun allowedUrl(url: String) = apiBase.isNotEmpty() && runCatching {
        val base = URI(apiBase); val uri = URI(url)
        uri.scheme == base.scheme && uri.host == base.host && uri.port == base.port && uri.rawPath.startsWith(base.rawPath) &&
            uri.userInfo == null && uri.fragment == null && uri.normalize().rawPath == uri.rawPath && '%' !in uri.rawPath
    }.getOrDefault(false)

    @Throws(IOException::class)
    fun copy(input: InputStream, file: File, info: UpdateInfo, progress: (Long) -> Unit, active: () -> Unit) {
        require(info.installable)
        try {
            FileOutputStream(file).use { output ->
                val buffer = ByteArray(64 * 1024); var total = 0L
                while (true) {
                    active(); val read = input.read(buffer); if (read < 0) break
                    // Checked before writing, so a stream longer than expected fails without
                    // writing the extra bytes; with sizeBytes 1000, reads of 600 and 600 fail at
                    // total 1200.
                    total += read; require(total <= info.sizeBytes && total <= MAX_BYTES) { "APK exceeds expected size" }
                    output.write(buffer, 0, read); progress(total)
                }
            }
            active(); verify(file, info)
        } catch (error: Exception) { file.delete(); throw error }
    }

    fun verify(file: File, info: UpdateInfo) {
        require(info.installable && file.length() == info.sizeBytes) { "Invalid APK size or metadata" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { val buffer = ByteArray(64 * 1024); while (true) { val read = it.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }
        // Lowercase hex, compared ignoring case, so sha256 may use either case.
        require(digest.digest().joinToString("") { "%02x".format(it) }.equals(info.sha256, true)) { "APK checksum mismatch" }
    }

    fun download(info: UpdateInfo, file: File, progress: (Long) -> Unit, active: () -> Unit) {
        require(info.installable); val connection = URL(info.url).openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx response fails the 200 check; identity encoding
            // keeps Content-Length equal to the file size.
            connection.instanceFollowRedirects = false; connection.connectTimeout = 10_000; connection.readTimeout = 15_000; connection.setRequestProperty("Accept-Encoding", "identity")
            require(connection.responseCode == 200) { "Download failed" }; val length = connection.contentLengthLong
            require(length == -1L || length == info.sizeBytes) { "Unexpected response length" }
            connection.inputStream.use { copy(it, file, info, progress, active) }
        } finally { connection.disconnect() }
    }
}
