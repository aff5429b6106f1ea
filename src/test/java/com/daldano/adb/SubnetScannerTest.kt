package com.daldano.adb

import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class SubnetScannerTest {
    @Test
    fun findsTheHostWithTheOpenPortOnLoopback() = runBlocking {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { server ->
            val hosts = SubnetScanner(timeoutMs = 500, parallelism = 64, port = server.localPort).scan("127.0.0.200").toList()
            assertEquals(listOf("127.0.0.1"), hosts)
        }
    }
}
