/*
 * Connects the phone to TVs over classic ADB network debugging through dadb and wraps each live
 * connection as a TvShell. connect reads or makes the RSA key pair, opens a dadb client and runs a
 * first echo command whose return proves the key exchange passed, while a timer fires the
 * Allow-prompt callback if that takes longer. A failed first command is sorted into an Attempt by
 * walking the exception's cause chain. Each shell handed out is recorded against its dadb in a
 * shared map so close can find and close that connection, and pair sends the code to the pairing
 * port before connecting as usual.
 */
package com.daldano.mobile.net

import com.daldano.adb.WirelessPairing
import com.daldano.core.flow.Attempt
import com.daldano.core.flow.FoundTv
import com.daldano.core.ops.TvConnectionLost
import com.daldano.core.ops.TvSession
import com.daldano.core.ops.TvShell
import dadb.AdbAuthException
import dadb.AdbKeyPair
import dadb.AdbShellStream
import dadb.Dadb
import dadb.SyncResult
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okio.Buffer
import okio.ForwardingSource
import okio.source

/**
 * Real TVs over ADB (dadb): classic network debugging on [port]. The RSA key lives in [keyFile]
 * (its public half beside it, `.pub`) and is made on first use.
 */
class AdbBackend(
    private val discovery: Discovery,
    private val keyFile: File,
    private val trace: (String) -> Unit,
    private val port: Int = 5555,
) : Backend {

    override val saveWaitMs = 1500L

    /**
     * Entries are added only after a first command succeeds and removed by close, so a failed
     * attempt never leaves a connection here; a concurrent map lets connect and close touch it
     * from different threads.
     */
    private val open = ConcurrentHashMap<TvShell, Dadb>()

    override fun scan(): Flow<FoundTv> = discovery.scan()

    /**
     * Both halves must exist: if either file is missing, a new pair is generated over both paths
     * before reading them back.
     */
    private fun keyPair(): AdbKeyPair {
        val pub = File(keyFile.path + ".pub")
        if (!keyFile.exists() || !pub.exists()) {
            keyFile.parentFile?.mkdirs()
            AdbKeyPair.generate(keyFile, pub)
            trace("adb key made")
        }
        return AdbKeyPair.read(keyFile, pub)
    }

    /**
     * dadb connects on first use and blocks in the key exchange until the TV answers, so a first
     * command that hasn't come back after [ALLOW_PROMPT_MS] means the TV shows its Allow prompt.
     */
    override suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link = supervisorScope {
        val key = try {
            withContext(Dispatchers.IO) { keyPair() }
        } catch (e: Exception) {
            return@supervisorScope Link(Attempt.FAILED, message = "Couldn't make this phone's key: ${e.message}")
        }
        val dadb = Dadb.create(tv.host, port, key, CONNECT_TIMEOUT_MS, 0)
        // The timer is cancelled in finally, so onAwaitingAllow fires only when the first command
        // takes longer than ALLOW_PROMPT_MS; an answer after 400 ms never calls it.
        val prompt = launch {
            delay(ALLOW_PROMPT_MS)
            trace("adb waiting for Allow on the TV")
            onAwaitingAllow()
        }
        val first = async(Dispatchers.IO) { dadb.shell("echo ok").allOutput }
        try {
            first.await()
            val shell = AdbShell(dadb)
            open[shell] = dadb
            trace("adb connected")
            Link(Attempt.CONNECTED, shell)
        } catch (e: CancellationException) {
            dadb.close()
            throw e
        } catch (e: Exception) {
            dadb.close()
            trace("adb connect failed: ${e.javaClass.simpleName} ${e.message}")
            failure(tv, e)
        } finally {
            prompt.cancel()
        }
    }

    /**
     * The sequence runs from e through each cause, so a ConnectException wrapped in an IOException
     * still matches; AdbAuthException is checked only on e itself. A refused port on a TV that
     * advertises a TLS port and isn't paired yields NEEDS_PAIRING.
     */
    private fun failure(tv: FoundTv, e: Exception): Link {
        val cause = generateSequence<Throwable>(e) { it.cause }
        return when {
            e is AdbAuthException -> Link(Attempt.DENIED)
            // Something answered and refused the port: debugging is off, or only wireless debugging is on.
            cause.any { it is ConnectException } ->
                Link(if (tv.tlsPort != null && !tv.paired) Attempt.NEEDS_PAIRING else Attempt.DEBUGGING_OFF)
            cause.any { it is SocketTimeoutException || it is NoRouteToHostException || it is UnknownHostException } ->
                Link(Attempt.UNREACHABLE)
            else -> Link(Attempt.FAILED, message = e.message ?: e.javaClass.simpleName)
        }
    }

    /** The code goes to the TV's pairing port; once taken, this phone's key is trusted and the TV connects as usual. */
    override suspend fun pair(tv: FoundTv, code: String): Link {
        val pairPort = tv.pairPort ?: return Link(Attempt.FAILED, message = "The TV isn't showing a pairing code.")
        val taken = try {
            withContext(Dispatchers.IO) {
                keyPair()
                WirelessPairing.pair(tv.host, pairPort, code, File(keyFile.path + ".pub"))
            }
        } catch (e: IOException) {
            trace("pairing failed: ${e.message}")
            return Link(Attempt.UNREACHABLE, message = e.message)
        }
        if (!taken) return Link(Attempt.FAILED, message = "The TV didn't take that code.")
        trace("paired")
        // The copy is marked paired, so a refused port afterwards maps to DEBUGGING_OFF rather
        // than asking for pairing again; no Allow callback is given.
        return connect(tv.copy(paired = true)) {}
    }

    /**
     * A plain TCP connect with a one-second timeout; any exception counts as a closed port.
     */
    override suspend fun portOpen(host: String): Boolean = withContext(Dispatchers.IO) {
        runCatching { Socket().use { it.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS) } }.isSuccess
    }

    /**
     * A null or unknown shell does nothing, and errors while closing the client are swallowed.
     */
    override fun close(shell: TvShell?) {
        shell ?: return
        open.remove(shell)?.let { runCatching { it.close() } }
    }

    /**
     * Suspends until the scan yields a TV matching the name or the earlier service id; if the flow
     * ends with no match, first throws NoSuchElementException.
     */
    override suspend fun rediscover(name: String?, previous: FoundTv): FoundTv? = scan().first { found ->
        (name != null && (found.name == name || found.debug.nsdName == name)) ||
            (previous.debug.serviceId != null && found.debug.serviceId == previous.debug.serviceId)
    }

    /** A TvShell over one dadb connection; any failure of the link becomes [TvConnectionLost]. */
    private class AdbShell(private val dadb: Dadb) : TvShell {

        /**
         * FileNotFoundException passes through unchanged so a missing remote file stays distinct
         * from a lost link; every other exception becomes TvConnectionLost.
         */
        private suspend fun <T> io(what: String, block: () -> T): T = withContext(Dispatchers.IO) {
            try {
                block()
            } catch (e: FileNotFoundException) {
                throw e
            } catch (e: Exception) {
                throw TvConnectionLost("The TV stopped answering ($what)", e)
            }
        }

        override suspend fun run(command: String): String = io("shell") { dadb.shell(command).allOutput }

        override suspend fun push(bytes: ByteArray, remotePath: String) =
            pushStream(bytes.inputStream(), bytes.size.toLong(), remotePath) {}

        override suspend fun pull(remotePath: String): ByteArray {
            val sink = Buffer()
            // The pull collects into an in-memory buffer; a sync failure reply is turned into
            // FileNotFoundException after io returns.
            val result = io("pull") { dadb.pull(sink, remotePath) }
            if (result is SyncResult.Failure) throw FileNotFoundException(result.reason)
            return sink.readByteArray()
        }

        override suspend fun pushStream(source: InputStream, size: Long, remotePath: String, onProgress: (Long) -> Unit) {
            var sent = 0L
            // onProgress gets the running total, not each chunk: two reads of 65536 bytes report
            // 65536 then 131072; a read returning zero or -1 reports nothing.
            val counting = object : ForwardingSource(source.source()) {
                override fun read(sink: Buffer, byteCount: Long): Long =
                    super.read(sink, byteCount).also { if (it > 0) { sent += it; onProgress(sent) } }
            }
            val result = io("push") { dadb.push(counting, remotePath, FILE_MODE, System.currentTimeMillis()) }
            if (result is SyncResult.Failure) throw IOException("The TV refused the file: ${result.reason}")
        }

        override suspend fun openSession(): TvSession {
            // The drain loop ends only when read throws, such as after close; the thread is a
            // daemon so it never holds the process open.
            val stream: AdbShellStream = io("session") { dadb.openShell("") }
            // What the commands print is read and dropped, so the TV never waits on a full stream.
            thread(isDaemon = true, name = "adb-session") { runCatching { while (true) stream.read() } }
            return object : TvSession {
                /**
                 * Each command is sent with a trailing newline so the shell runs it.
                 */
                override suspend fun write(command: String) = io("session") { stream.write("$command\n") }
                override fun close() = stream.close()
            }
        }
    }

    private companion object {
        const val ALLOW_PROMPT_MS = 1_500L
        const val CONNECT_TIMEOUT_MS = 3_000
        const val PROBE_TIMEOUT_MS = 1_000
        const val FILE_MODE = 420 // 0644
    }
}
