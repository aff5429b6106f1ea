package com.daldano.core.ops

import java.io.InputStream

/** How sending one file ended. */
sealed interface SendResult {
    data class Sent(val remotePath: String) : SendResult
    data object NoSpace : SendResult
    data object Disconnected : SendResult
}

/** Sends files from the phone into the TV's Download/DaldaNo folder. */
class FileSender(private val shell: TvShell) {

    /** Free bytes on the TV's shared storage, or null when df could not be read. */
    suspend fun freeBytes(): Long? = Parse.df(shell.run(Commands.DF_SDCARD))?.second?.times(1024)

    /** Names already in the send folder (which this creates). */
    suspend fun takenNames(): Set<String> {
        val lines = Parse.lines(shell.run(Commands.LIST_SEND_DIR))
        check(lines.lastOrNull() == "ok") { "the TV did not list its send folder" }
        return lines.dropLast(1).toSet()
    }

    /** Pushes the file under a name not in [taken], which then holds it. */
    suspend fun send(
        name: String,
        size: Long,
        open: () -> InputStream,
        taken: MutableSet<String>,
        onProgress: (Long) -> Unit,
    ): SendResult = try {
        val free = freeBytes()
        if (free != null && size > free) {
            SendResult.NoSpace
        } else {
            val unique = unique(safe(name), taken)
            taken += unique
            val path = "${Commands.SEND_DIR}/$unique"
            open().use { shell.pushStream(it, size, path, onProgress) }
            SendResult.Sent(path)
        }
    } catch (_: TvConnectionLost) {
        SendResult.Disconnected
    }

    /** No slashes or control characters, and never "." or "..". */
    private fun safe(name: String): String {
        val clean = name.map { if (it == '/' || it == '\\' || it < ' ') '_' else it }.joinToString("").trim()
        return if (clean.isEmpty() || clean.all { it == '.' }) "file" else clean.take(200)
    }

    /** "a.jpg", then "a (2).jpg", "a (3).jpg"… */
    private fun unique(name: String, taken: Set<String>): String {
        if (name !in taken) return name
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        val base = name.substring(0, dot)
        val ext = name.substring(dot)
        return generateSequence(2) { it + 1 }.map { "$base ($it)$ext" }.first { it !in taken }
    }
}
