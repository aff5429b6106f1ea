package com.daldano.core.ops

import java.io.IOException
import java.io.InputStream

/**
 * A shell on the connected TV. Every real implementation throws [TvConnectionLost] when the
 * link to the TV drops.
 */
interface TvShell {
    /** Runs [command] in the TV's shell and returns what it printed. */
    suspend fun run(command: String): String

    suspend fun push(bytes: ByteArray, remotePath: String)

    suspend fun pull(remotePath: String): ByteArray

    /** Copies [size] bytes from [source] to [remotePath], reporting the bytes copied so far. */
    suspend fun pushStream(source: InputStream, size: Long, remotePath: String, onProgress: (Long) -> Unit) {
        push(source.readBytes(), remotePath)
        onProgress(size)
    }

    /** A shell kept open for quick commands (remote keys), or null when the link has none. */
    suspend fun openSession(): TvSession? = null
}

/** An interactive shell on the TV: commands written to it run without waiting for their output. */
interface TvSession {
    suspend fun write(command: String)

    fun close()
}

/** The link to the TV dropped; what was done before it is still on the TV. */
class TvConnectionLost(message: String? = null, cause: Throwable? = null) : IOException(message, cause)
