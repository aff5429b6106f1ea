/*
 * Checks how UpdateCheck turns a fetched manifest into a status: newer, current or failed. Also
 * checks that a dismissed version stays dismissed for later instances on the same file, while a
 * still newer version is offered anyway. The fetch and the clock are lambdas the test controls.
 */
package com.daldano.mobile.data

import kotlinx.coroutines.flow.single
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UpdateCheckTest {
    @get:Rule val dir = TemporaryFolder()

    /**
     * 64 hex characters, the length of a SHA-256 digest.
     */
    private val sha = "ab".repeat(32)

    private fun manifest(code: Long, version: String) =
        """{"version":"$version","version_code":$code,"apk_url":"https://api.app-host.example/tv/apk/d-$version-$code.apk","sha256":"$sha","size_bytes":5000,"min_sdk":26}"""

    @Test
    fun reportsAnOfferedUpdateTheCurrentVersionAndAFailure() {
        var reply: String? = manifest(21, "3.7.5")
        val check = UpdateCheck(dir.root.resolve("update.json"), "3.7.4", { reply })
        val offered = check.checkNow()
        assertEquals("3.7.5", (offered as UpdateStatus.Available).info.version)
        reply = manifest(20, "3.7.4")
        assertEquals(UpdateStatus.Current, check.checkNow())
        reply = null
        assertEquals(UpdateStatus.Failed, check.checkNow())
        // A reply that is not JSON fails just as no reply does.
        reply = "<html>"
        assertEquals(UpdateStatus.Failed, check.checkNow())
    }

    @Test
    fun remembersADismissalAcrossChecks() = kotlinx.coroutines.runBlocking {
        var now = 0L
        var fetches = 0
        val file = dir.root.resolve("update.json")
        val check = UpdateCheck(file, "3.7.4", { fetches++; manifest(21, "3.7.5") }) { now }
        assertEquals("3.7.5", check.updates.single()?.version)
        check.dismiss("3.7.5")
        // 25 hours, given in milliseconds.
        now += 25L * 60 * 60 * 1000
        // A new instance reads the dismissal from the file. It fetches again, which makes two
        // fetches, but returns no update.
        assertNull(UpdateCheck(file, "3.7.4", { fetches++; manifest(21, "3.7.5") }) { now }.check())
        assertEquals(2, fetches)
        // Build 22, version 3.7.6, is newer than the dismissed version, so it is offered; the
        // clock is moved another 25 hours ahead.
        assertEquals("3.7.6", UpdateCheck(file, "3.7.4", { manifest(22, "3.7.6") }) { now + 25L * 60 * 60 * 1000 }.check()?.version)
    }
}
