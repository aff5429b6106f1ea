// Stand-in for an Android TV reached over the network: its adbd (ADB on port 5555, with the
// "Allow USB debugging?" step), its wireless-debugging pairing service, and the companion TV
// app's desktop receiver. Shell commands run on the app's own FakeTv. Not a real device.
package com.daldano.stubs

import com.daldano.core.testing.FakeTv
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Listens on loopback [port] for ADB clients and on [pairPort] for pairing requests. A key the TV
 * has not seen gets the Allow step: it is printed, then after [allowAfterMs] allowed, or refused
 * when [deny] is set. Pairing accepts only [pairingCode], printed at start. With [wirelessOnly], only
 * wireless debugging is on: [port] refuses connections until a phone has paired, whose key needs no Allow.
 */
class TvStandIn(
    val tv: FakeTv = FakeTv.tclG06(),
    val port: Int = 5555,
    val pairPort: Int = 37100,
    @Volatile var deny: Boolean = false,
    @Volatile var allowAfterMs: Long = 2_000,
    val wirelessOnly: Boolean = false,
    val pairingCode: String = (100_000 + SecureRandom().nextInt(900_000)).toString(),
    private val say: (String) -> Unit = ::println,
) : AutoCloseable {

    /** Public keys (adb's base64 form) the TV trusts: allowed once, or paired. */
    val allowedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val loopback = InetAddress.getLoopbackAddress()
    private val server = ServerSocket()
    private val pairing = ServerSocket(pairPort, 50, loopback)
    private val clients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val desktop = CompanionDesktop(tv)

    fun start(): TvStandIn {
        say("TV stand-in (${tv.props["ro.product.brand"]} ${tv.props["ro.product.model"]}): ADB on ${loopback.hostAddress}:$port" +
            if (wirelessOnly) " once a phone has paired (only wireless debugging is on)" else "")
        say("Wireless debugging: pairing code $pairingCode on port $pairPort")
        if (!wirelessOnly) openAdb()
        thread(isDaemon = true, name = "pair-accept") { accept(pairing, ::pair) }
        return this
    }

    /** Starts listening on the ADB port, once. */
    private fun openAdb(): Unit = synchronized(server) {
        if (server.isBound) return
        server.bind(InetSocketAddress(loopback, port), 50)
        thread(isDaemon = true, name = "adb-accept") { accept(server) { Connection(it).serve() } }
    }

    private fun accept(socket: ServerSocket, serve: (Socket) -> Unit) {
        while (!socket.isClosed) {
            val client = runCatching { socket.accept() }.getOrNull() ?: break
            clients += client
            thread(isDaemon = true) {
                try { serve(client) } catch (_: Exception) { } finally { clients -= client; runCatching { client.close() } }
            }
        }
    }

    /** Closes the ports and every open link, as a TV does when it switches off. */
    override fun close() {
        runCatching { server.close() }
        runCatching { pairing.close() }
        clients.forEach { runCatching { it.close() } }
    }

    /** One line `PAIR <code> <public key>`; the key becomes trusted when the code is right. */
    private fun pair(socket: Socket) {
        // Pairing here is a single plain-text line carrying the code and the key, unlike Android's
        // wireless debugging pairing service, which runs a SPAKE2 exchange over TLS before any key
        // is exchanged.
        val line = socket.getInputStream().bufferedReader().readLine().orEmpty().split(' ', limit = 3)
        val ok = line.size == 3 && line[0] == "PAIR" && line[1] == pairingCode
        if (ok) { allowedKeys += line[2].trim().substringBefore(' '); openAdb() }
        say(if (ok) "Paired with ${fingerprint(line[2].trim())}" else "Pairing refused: wrong code")
        socket.getOutputStream().write((if (ok) "OK ${tv.props["ro.product.model"]}\n" else "FAIL wrong code\n").toByteArray())
    }

    private inner class Connection(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output: OutputStream = socket.getOutputStream()
        private val streams = ConcurrentHashMap<Int, Stream>()
        private var nextId = 1
        private var maxData = 4096
        private var version = VERSION
        private var token = ByteArray(20)
        private var authorized = false

        fun serve() {
            try { loop() } finally { streams.values.forEach { it.inbox.put(ByteArray(0)); it.permits.release(1_000) } }
        }

        private fun loop() {
            while (true) {
                val (cmd, arg0, arg1, data) = read() ?: return
                when (cmd) {
                    CNXN -> { version = minOf(arg0, VERSION); maxData = minOf(arg1, MAX_DATA); challenge() }
                    AUTH -> auth(arg0, data)
                    OPEN -> if (authorized) open(arg0, String(data).trimEnd('\u0000'))
                    WRTE -> streams[arg1]?.let { it.inbox.put(data); send(OKAY, arg1, arg0) }
                    OKAY -> streams[arg1]?.permits?.release()
                    CLSE -> streams.remove(arg1)?.let { it.inbox.put(ByteArray(0)); it.close() }
                }
            }
        }

        private fun challenge() {
            SecureRandom().nextBytes(token)
            send(AUTH, TOKEN, 0, token)
        }

        private fun auth(type: Int, data: ByteArray) {
            when (type) {
                SIGNATURE -> if (allowedKeys.any { verifies(it, token, data) }) welcome() else challenge()
                PUBLIC_KEY -> {
                    val key = String(data).trimEnd('\u0000').trim()
                    say("Allow USB debugging? The computer's RSA key fingerprint is: ${fingerprint(key)}")
                    // A fixed wait stands in for the Allow dialog, and the deny flag stands in for
                    // the user's choice; this connection reads no other message in the meantime.
                    Thread.sleep(allowAfterMs)
                    if (deny) { say("Denied."); challenge() } else {
                        say("Allowed (always allow from this computer).")
                        allowedKeys += key.substringBefore(' ')
                        welcome()
                    }
                }
            }
        }

        private fun welcome() {
            authorized = true
            val p = tv.props
            val banner = "device::ro.product.name=${p["ro.product.name"]};ro.product.model=${p["ro.product.model"]};" +
                "ro.product.device=${p["ro.product.device"]};features=shell_v2,cmd\u0000"
            send(CNXN, version, maxData, banner.toByteArray())
        }

        private fun open(remote: Int, destination: String) {
            val local = nextId++
            val stream = Stream(local, remote)
            val service: ((Stream) -> Unit)? = when {
                destination.startsWith("shell,v2") || destination.startsWith("shell:") -> { s ->
                    shell(s, destination.substringAfter(':'), v2 = destination.startsWith("shell,v2"))
                }
                destination == "sync:" -> ::sync
                else -> null
            }
            if (service == null) { send(CLSE, 0, remote); return }
            streams[local] = stream
            send(OKAY, local, remote)
            thread(isDaemon = true) {
                try { service(stream) } catch (_: Exception) { } finally { stream.close() }
            }
        }

        /** Runs [command] on the TV, or, for an empty command, each line written to stdin. */
        private fun shell(s: Stream, command: String, v2: Boolean) {
            fun out(id: Int, bytes: ByteArray) = s.write(if (v2) packet(id, bytes) else bytes)
            if (command.isNotEmpty()) {
                val text = run(command)
                out(1, text.toByteArray())
                // The exit status is guessed from the text: 127 when it starts with the shell's
                // error prefix and 0 otherwise, unlike adbd, which sends the command's real
                // status. All output goes out as stdout (id 1), never as stderr (id 2).
                if (v2) s.write(packet(3, byteArrayOf(if (text.startsWith("/system/bin/sh: ")) 127 else 0)))
                return
            }
            val pending = StringBuilder()
            while (true) {
                val (id, body) = if (v2) s.readPacket() ?: break else (0 to (s.readSome() ?: break))
                if (id == 4) break
                if (id != 0) continue
                pending.append(String(body))
                while ('\n' in pending) {
                    val line = pending.substring(0, pending.indexOf("\n")).trim()
                    pending.delete(0, pending.indexOf("\n") + 1)
                    if (line == "exit") { if (v2) s.write(packet(3, byteArrayOf(0))); return }
                    if (line.isNotEmpty()) out(1, run(line).toByteArray())
                }
            }
            if (v2) s.write(packet(3, byteArrayOf(0)))
        }

        /** One command at a time reaches the TV's state, as the app may run several streams at once. */
        private fun run(command: String): String = synchronized(tv) {
            desktop.answer(command) ?: runBlocking { tv.run(command) }
        }

        /** The sync service: SEND, RECV and STAT requests until QUIT. */
        private fun sync(s: Stream) {
            while (true) {
                val id = String(s.readExactly(4) ?: return)
                val length = s.readInt() ?: return
                val arg = String(s.readExactly(length) ?: return)
                when (id) {
                    "SEND" -> {
                        // The mode after the last comma is dropped, unlike adbd, which gives the
                        // new file that mode.
                        val path = arg.substringBeforeLast(',')
                        val file = java.io.ByteArrayOutputStream()
                        while (true) {
                            val chunk = String(s.readExactly(4) ?: return)
                            val n = s.readInt() ?: return
                            // The length field of DONE, which adbd takes as the file's
                            // modification time, is read and ignored here.
                            if (chunk == "DONE") break
                            if (chunk != "DATA") return s.write(syncReply("FAIL", "bad chunk $chunk".toByteArray()))
                            file.write(s.readExactly(n) ?: return)
                        }
                        synchronized(tv) { runBlocking { tv.push(file.toByteArray(), path) } }
                        s.write(syncReply("OKAY", ByteArray(0)))
                    }
                    "RECV" -> {
                        val bytes = runCatching { synchronized(tv) { runBlocking { tv.pull(arg) } } }.getOrNull()
                            ?: return s.write(syncReply("FAIL", "remote object '$arg' does not exist".toByteArray()))
                        chunks(bytes, SYNC_CHUNK).forEach { s.write(syncReply("DATA", it)) }
                        s.write(syncReply("DONE", ByteArray(0)))
                    }
                    "STAT" -> {
                        val size = synchronized(tv) { tv.files[arg]?.size }
                        // Any existing file reports one fixed mode and one fixed modification
                        // time, unlike adbd, which returns the file's own mode and time.
                        s.write("STAT".toByteArray() + le(if (size == null) 0 else 0x81a4) + le(size ?: 0) + le(if (size == null) 0 else 1_700_000_000))
                    }
                    "QUIT" -> return
                    else -> return s.write(syncReply("FAIL", "unknown request $id".toByteArray()))
                }
            }
        }

        private fun syncReply(id: String, data: ByteArray) =
            id.toByteArray() + le(if (id == "OKAY" || id == "DONE") 0 else data.size) + data

        private fun packet(id: Int, data: ByteArray) = byteArrayOf(id.toByte()) + le(data.size) + data

        private fun read(): Message? = try {
            val header = ByteArray(24).also { input.readFully(it) }
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val cmd = b.int
            val arg0 = b.int
            val arg1 = b.int
            Message(cmd, arg0, arg1, ByteArray(b.int).also { input.readFully(it) })
        } catch (_: EOFException) { null }

        fun send(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) = synchronized(output) {
            val b = ByteBuffer.allocate(24 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            b.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size).putInt(data.sumOf { it.toInt() and 0xff })
                .putInt(cmd.inv()).put(data)
            output.write(b.array())
            output.flush()
        }

        /** One ADB stream: what the client writes queues in [inbox]; each write of ours waits for its OKAY. */
        inner class Stream(private val local: Int, private val remote: Int) {
            val inbox = LinkedBlockingQueue<ByteArray>()
            val permits = Semaphore(1)
            private var buffer = ByteArray(0)
            private var closed = false

            fun write(bytes: ByteArray) {
                for (chunk in chunks(bytes, maxData)) {
                    permits.acquire()
                    send(WRTE, local, remote, chunk)
                }
            }

            fun readSome(): ByteArray? {
                if (buffer.isNotEmpty()) return buffer.also { buffer = ByteArray(0) }
                return inbox.take().takeIf { it.isNotEmpty() }
            }

            fun readExactly(n: Int): ByteArray? {
                while (buffer.size < n) buffer += inbox.take().takeIf { it.isNotEmpty() } ?: return null
                return buffer.copyOfRange(0, n).also { buffer = buffer.copyOfRange(n, buffer.size) }
            }

            fun readInt(): Int? = readExactly(4)?.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).int }

            fun readPacket(): Pair<Int, ByteArray>? {
                val id = readExactly(1)?.get(0)?.toInt() ?: return null
                val n = readInt() ?: return null
                return id to (readExactly(n) ?: return null)
            }

            fun close() = synchronized(this) {
                if (!closed) { closed = true; streams.remove(local); runCatching { send(CLSE, local, remote) } }
            }
        }
    }

    private class Message(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray) {
        operator fun component1() = cmd
        operator fun component2() = arg0
        operator fun component3() = arg1
        operator fun component4() = data
    }

    companion object {
        private const val CNXN = 0x4e584e43
        private const val AUTH = 0x48545541
        private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f
        private const val CLSE = 0x45534c43
        private const val WRTE = 0x45545257
        private const val TOKEN = 1
        private const val SIGNATURE = 2
        private const val PUBLIC_KEY = 3
        private const val VERSION = 0x01000001
        private const val MAX_DATA = 256 * 1024
        private const val SYNC_CHUNK = 64 * 1024

        private fun chunks(bytes: ByteArray, size: Int) =
            (bytes.indices step size).map { bytes.copyOfRange(it, minOf(it + size, bytes.size)) }

        private fun le(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()

        /** MD5 of the key's bytes, as the TV's Allow dialog shows it. */
        fun fingerprint(key: String): String = runCatching {
            MessageDigest.getInstance("MD5").digest(Base64.getDecoder().decode(key.substringBefore(' ')))
                .joinToString(":") { "%02X".format(it) }
        }.getOrDefault("(unreadable key)")

        /**
         * Whether [signature] is [token] signed with [key]: adb's key layout is a word count, n0inv,
         * the modulus and R² as little-endian 32-bit words, then the exponent. PKCS#1 v1.5 padding
         * ends with the signed token.
         */
        fun verifies(key: String, token: ByteArray, signature: ByteArray): Boolean = runCatching {
            val raw = ByteBuffer.wrap(Base64.getDecoder().decode(key)).order(ByteOrder.LITTLE_ENDIAN)
            val words = raw.int
            raw.int
            val modulus = ByteArray(words * 4).also { raw.get(it) }.reversedArray()
            raw.position(raw.position() + words * 4)
            val exponent = raw.int
            val n = BigInteger(1, modulus)
            val m = BigInteger(1, signature).modPow(BigInteger.valueOf(exponent.toLong()), n).toByteArray()
            // Only the leading 1 and the trailing token are checked, unlike adbd, which verifies
            // the whole PKCS#1 v1.5 block including its SHA-1 DigestInfo.
            m.size >= token.size + 2 && m[0] == 1.toByte() && m.copyOfRange(m.size - token.size, m.size).contentEquals(token)
        }.getOrDefault(false)

        /** `--deny`, `--allow-after <ms>`, `--port <n>`, `--pair-port <n>`, `--code <6 digits>`, `--wireless-only`. */
        fun of(args: List<String>): TvStandIn {
            fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
            return TvStandIn(
                port = arg("--port")?.toInt() ?: 5555,
                pairPort = arg("--pair-port")?.toInt() ?: 37100,
                deny = "--deny" in args,
                allowAfterMs = arg("--allow-after")?.toLong() ?: 2_000,
                pairingCode = arg("--code") ?: (100_000 + SecureRandom().nextInt(900_000)).toString(),
                wirelessOnly = "--wireless-only" in args,
            )
        }

        @JvmStatic
        fun main(args: Array<String>) {
            of(args.toList()).start()
            Thread.currentThread().join()
        }
    }
}
