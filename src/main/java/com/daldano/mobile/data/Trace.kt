package com.daldano.mobile.data

import com.daldano.core.ops.LogRedactor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's own log behind "share logs": one timestamped line per event in
 * [logsDir]. Nothing leaves the phone until [export], which hides the TVs'
 * serials and addresses.
 */
class Trace(private val logsDir: File) {
    private val file get() = File(logsDir, "trace.log")
    private val old get() = File(logsDir, "trace.old.log")
    private val clock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

    @Synchronized
    fun line(text: String) {
        runCatching {
            logsDir.mkdirs()
            // The log keeps two files of at most MAX_BYTES each; the older one is dropped.
            if (file.length() > MAX_BYTES) { old.delete(); file.renameTo(old) }
            file.appendText("${clock.format(Date())} $text\n")
        }
    }

    /** The header, the log and each of [files] as one text, with [serials] and addresses redacted. */
    @Synchronized
    fun export(header: String, files: Map<String, String>, serials: List<String>): String {
        val text = buildString {
            appendLine(header.trimEnd())
            appendLine()
            appendLine("--- log ---")
            listOf(old, file).filter { it.isFile }.forEach { append(it.readText()) }
            files.forEach { (name, content) ->
                appendLine()
                appendLine("--- $name ---")
                appendLine(content)
            }
        }
        val hidden = serials.filter { it.isNotBlank() }.distinct().fold(text) { t, serial -> t.replace(serial, "<serial>") }
        return LogRedactor.redact(hidden)
    }

    private companion object {
        const val MAX_BYTES = 256 * 1024L
    }
}
