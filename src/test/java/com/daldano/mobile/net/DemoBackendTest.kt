/*
 * Checks DemoBackend's fake TV end to end. The scan yields only the demo TV, the connect asks for
 * Allow and succeeds, and installing a preview APK through the shell returns the companion's
 * handshake. The companion package then shows as installed on the demo TV.
 */
package com.daldano.mobile.net

import com.daldano.core.flow.Attempt
import com.daldano.mobile.data.DesktopPreviewApk
import com.daldano.mobile.data.DesktopPreviewInstaller
import java.security.MessageDigest
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemoBackendTest {
    @Test
    fun scansConnectsAndInstallsTheDesktopPreview() = runTest {
        val backend = DemoBackend()
        assertEquals(listOf(DemoBackend.DEMO), backend.scan().toList())
        var asked = false
        val link = backend.connect(DemoBackend.DEMO) { asked = true }
        assertTrue(asked)
        assertEquals(Attempt.CONNECTED, link.attempt)
        val shell = link.shell!!

        // The bytes begin with the ZIP local-header signature, followed by filler text.
        val apk = "PK\u0003\u0004 preview".toByteArray()
        // Lowercase hex of the SHA-256 digest, two digits per byte, which is what
        // DesktopPreviewApk is given.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val preview = DesktopPreviewInstaller(shell).install(DesktopPreviewApk(apk, sha))
        // The handshake's reply is the companion's DALDANO1: envelope, decoded by DesktopClient.
        assertEquals("daldano", preview.getString("backend"))
        assertEquals(2, preview.getJSONObject("config").getInt("schema"))
        assertTrue("com.daldano.tv" in backend.tv.installed)
    }
}
