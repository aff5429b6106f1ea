package com.daldano.adb

import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Probes the ADB port on every other host of the phone's /24 and streams the
 * addresses that accept a TCP connection.
 */
class SubnetScanner(
    private val timeoutMs: Int,
    private val parallelism: Int,
    private val port: Int = 5555,
) {
    /** Hosts x.y.z.1–254 of [phoneIp]'s /24, [phoneIp] itself left out. Cancelling closes the open probes. */
    fun scan(phoneIp: String): Flow<String> = channelFlow {
        val prefix = phoneIp.substringBeforeLast('.')
        val gate = Semaphore(parallelism)
        // The flow ends once every probe has finished.
        for (host in (1..254).map { "$prefix.$it" }.filter { it != phoneIp }) {
            launch(Dispatchers.IO) { gate.withPermit { if (answers(host)) send(host) } }
        }
    }

    /** A SocketChannel's connect gives way to an interrupt, so a cancelled probe closes at once. */
    private suspend fun answers(host: String): Boolean = runInterruptible {
        runCatching {
            SocketChannel.open().use { it.socket().connect(InetSocketAddress(host, port), timeoutMs) }
        }.isSuccess
    }
}
