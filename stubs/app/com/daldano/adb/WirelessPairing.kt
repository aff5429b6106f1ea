// Stand-in for Android's wireless-debugging pairing client (a SPAKE2 code exchange over TLS, which no
// served package does): it hands the pairing code and this phone's ADB public key to the TV's pairing
// port in one plain line, as the TV stand-in in stubs/tv expects, and reads whether the code was taken.
package com.daldano.adb

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

object WirelessPairing {
    /**
     * True when the TV took [code] and now trusts the key in [publicKeyFile] (adb's `adbkey.pub`
     * form); false when it refused the code. Throws IOException when the port doesn't answer.
     */
    fun pair(host: String, port: Int, code: String, publicKeyFile: File, timeoutMs: Int = 5_000): Boolean =
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), timeoutMs)
            s.soTimeout = timeoutMs
            s.getOutputStream().write("PAIR $code ${publicKeyFile.readText().trim()}\n".toByteArray())
            s.getInputStream().bufferedReader().readLine().orEmpty().startsWith("OK")
        }
}
