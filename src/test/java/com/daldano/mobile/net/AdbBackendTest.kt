package com.daldano.mobile.net

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.daldano.core.flow.Attempt
import com.daldano.core.flow.FoundTv
import com.daldano.core.ops.TvConnectionLost
import com.daldano.mobile.data.DesktopClient
import com.daldano.stubs.TvStandIn
import java.net.ServerSocket
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AdbBackendTest {
    private val standIns = mutableListOf<TvStandIn>()
    private val localhost = FoundTv(host = "127.0.0.1")

    /**
     * Binds port 0, reads the port the system chose, and closes it again, leaving a port with
     * nothing listening.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun standIn(deny: Boolean = false, allowAfterMs: Long = 0, wirelessOnly: Boolean = false) =
        TvStandIn(port = freePort(), pairPort = freePort(), deny = deny, allowAfterMs = allowAfterMs, wirelessOnly = wirelessOnly, say = {})
            .start().also { standIns += it }

    /**
     * Each backend gets its own temporary adbkey path and its own Discovery on the Robolectric
     * application.
     */
    private fun backend(port: Int) = AdbBackend(
        Discovery(RuntimeEnvironment.getApplication()) {},
        createTempDirectory().resolve("adbkey").toFile(),
        {},
        port,
    )

    @After
    fun stop() = standIns.forEach { it.close() }

    @Test
    fun connectsThroughTheAllowStepAndRunsACommand() = runBlocking {
        val tv = standIn(allowAfterMs = 2_000)
        var prompted = false
        val link = backend(tv.port).connect(localhost) { prompted = true }
        assertEquals(Attempt.CONNECTED, link.attempt)
        assertTrue("the wait for Allow was reported", prompted)
        assertEquals("G06", link.shell!!.run("getprop ro.product.model").trim())
    }

    @Test
    fun aTvWithOnlyWirelessDebuggingTakesOnlyItsCodeThenConnects() = runBlocking {
        val tv = standIn(wirelessOnly = true)
        val found = localhost.copy(tlsPort = tv.port, pairPort = tv.pairPort)
        val backend = backend(tv.port)
        assertEquals(Attempt.NEEDS_PAIRING, backend.connect(found) {}.attempt)
        assertEquals(Attempt.FAILED, backend.pair(found, "000000").attempt)
        assertEquals(Attempt.CONNECTED, backend.pair(found, tv.pairingCode).attempt)
    }

    @Test
    fun aDeniedKeyIsDenied() = runBlocking {
        val tv = standIn(deny = true)
        assertEquals(Attempt.DENIED, backend(tv.port).connect(localhost) {}.attempt)
    }

    @Test
    fun aClosedPortMeansDebuggingIsOff() = runBlocking {
        // Nothing listens on a fresh free port, which the backend reports as debugging being off.
        assertEquals(Attempt.DEBUGGING_OFF, backend(freePort()).connect(localhost) {}.attempt)
    }

    @Test
    fun aDroppedLinkIsTvConnectionLost() = runBlocking {
        val tv = standIn()
        val shell = backend(tv.port).connect(localhost) {}.shell!!
        tv.close()
        val thrown = runCatching { shell.run("pm list packages") }.exceptionOrNull()
        assertTrue("got $thrown", thrown is TvConnectionLost)
    }

    @Test
    fun theOrganizerSavesAChangeAndUndoesIt() = runBlocking {
        val tv = standIn()
        // Marks the companion package as installed, so DesktopClient can talk to it.
        tv.tv.installed += "com.daldano.tv"
        val desktop = DesktopClient(backend(tv.port).connect(localhost) {}.shell!!)
        val read = desktop.read()
        // Copying through toString leaves read's own config untouched for the comparison after
        // undo.
        val change = JSONObject(read.getJSONObject("config").toString())
            .put("names", JSONObject().put("com.netflix.ninja/.MainActivity", "Films")).put("effects", "smooth")
        val saved = desktop.save(change, read.getInt("revision"))
        assertTrue(saved.getBoolean("canUndo") && saved.getBoolean("smooth"))
        val undone = desktop.undo(saved.getInt("revision"))
        // Undo restores the config exactly as first read, and a fresh read matches the undo's
        // reply.
        assertEquals(read.getJSONObject("config").toString(), undone.getJSONObject("config").toString())
        assertEquals(undone.toString(), desktop.read().toString())
    }

    @Test
    fun aScanLeftWhileTheSubnetProbeRunsReleasesTheMulticastLock() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Reports Wi-Fi transport and a /24 address, so the scan has a subnet to probe.
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.7/24")) })
        val locks = shadowOf(app.getSystemService(WifiManager::class.java))
        val scan = launch(Dispatchers.IO) { backend(freePort()).scan().collect {} }
        // Polls until the scan has taken a multicast lock.
        while (locks.activeLockCount == 0) delay(10)
        // The first probe pass, or the pause after it, is still running.
        delay(100)
        scan.cancelAndJoin()
        assertEquals(0, locks.activeLockCount)
    }
}
