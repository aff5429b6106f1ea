package com.daldano.mobile.data

import com.daldano.stubs.ServersStandIn
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The server clients pointed by [Servers] at the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @get:Rule val dir = TemporaryFolder()
    private lateinit var apks: File
    private lateinit var received: File
    private lateinit var server: ServersStandIn
    private val apiBase = UpdateDownload.apiBase

    @Before
    fun start() {
        apks = dir.newFolder("apks")
        received = File(dir.root, "received.jsonl")
        server = ServersStandIn(apks, received).start()
        System.setProperty(Servers.PROPERTY, server.url)
        UpdateDownload.apiBase = Servers.url("https://api.app-host.example/tv/")
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(Servers.PROPERTY)
        UpdateDownload.apiBase = apiBase
    }

    private fun get(url: String): String? = (URL(url).openConnection() as HttpURLConnection).run {
        try { if (responseCode == 200) inputStream.bufferedReader().readText() else null } finally { disconnect() }
    }

    @Test
    fun offersTheNewestApkAndTheDownloadIsCheckedByItsSha256() {
        val check = UpdateCheck(File(dir.root, "update.json"), "3.7.4", ::get)
        assertEquals(UpdateStatus.Failed, check.checkNow())
        File(apks, "daldano-3.7.4-20.apk").writeBytes(ByteArray(10))
        assertEquals(UpdateStatus.Current, check.checkNow())
        val apk = File(apks, "daldano-3.7.5-21.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val info = (check.checkNow() as UpdateStatus.Available).info
        assertEquals(ServersStandIn.sha256(apk), info.sha256)

        val target = File(dir.root, "update.apk")
        var got = 0L
        UpdateDownload.download(info, target, { got = it }) {}
        assertEquals(3000L, got)
        assertTrue(target.readBytes().contentEquals(apk.readBytes()))

        apk.writeBytes(ByteArray(3000) { 7 })
        val mismatch = runCatching { UpdateDownload.download(info, target, {}) {} }.exceptionOrNull()
        assertEquals("APK checksum mismatch", mismatch?.message)
        assertFalse(target.exists())
    }

    @Test
    fun feedbackLandsInTheStandInsFile() = runBlocking {
        val feedback = DaldaNoFeedback("3.7.4+20", "Pixel", "Android 15", "id-1")
        val draft = FeedbackDraft(FeedbackKind.BUG, "It froze", page = "done", log = "trace line", screenshot = byteArrayOf(1, 2, 3))
        assertTrue(feedback.send(draft))
        val line = received.readLines().single()
        assertTrue("It froze" in line && "trace line" in line && "\"screenshot_base64\":\"AQID\"" in line)

        received.delete()
        received.mkdir() // storing now fails: the stand-in answers 500
        assertFalse(feedback.send(draft))
    }

    @Test
    fun analyticsEventsArriveOnlyWhileEnabledAndWaitThroughAServerError() = runBlocking {
        val analytics = Analytics(this, "3.7.4", 35, Analytics.Companion::post)
        analytics.record(Analytics.Event.SCREEN_VIEW, "settings")
        assertTrue(analytics.flush())
        assertFalse(received.exists())

        analytics.isEnabled = true
        analytics.record(Analytics.Event.SCREEN_VIEW, "settings")
        received.mkdir()
        assertFalse(analytics.flush())
        received.delete()
        assertTrue(analytics.flush())
        assertTrue(received.readLines().single().contains("\"name\":\"screen_view\",\"value\":\"settings\""))

        analytics.isEnabled = false
        analytics.record(Analytics.Event.SCREEN_VIEW, "done")
        assertTrue(analytics.flush())
        assertEquals(1, received.readLines().size)
        coroutineContext.cancelChildren()
    }
}
