/*
 * Checks that Restorer follows the action log: it turns back on the apps the log shows were
 * disabled or removed, leaves the user's own uninstalled app out, and empties both undo lists on
 * the TV.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RestorerTest {

    @Test
    fun turnsBackOnWhatTheRecordsSayWasTurnedOff() = runTest {
        val tv = FakeTv.tclG06()
        val log = MemoryActionLog()
        // guard and ota are disabled, while gallery and Spotify are removed.
        Debloater(tv, log) {}.run(
            listOf("com.tcl.guard", "com.tcl.ota", "com.tcl.gallery", "com.spotify.tv.android"), emptySet(), emptySet(),
            remove = setOf("com.tcl.gallery", "com.spotify.tv.android"),
        )
        // Someone turned one back on by hand already.
        tv.disabled -= "com.tcl.ota"
        val enabled = mutableListOf<String>()
        // The callback receives each package as it comes back on.
        val out = Restorer(tv, log).run { enabled += it }
        // The user's own app was wholly uninstalled, so only the store can bring it back.
        assertEquals(RestoreOutcome.Done(listOf("com.tcl.guard", "com.tcl.gallery"), false, listOf("com.spotify.tv.android")), out)
        assertEquals(listOf("com.tcl.guard", "com.tcl.gallery"), enabled)
        assertTrue(tv.disabled.isEmpty() && "com.tcl.gallery" in tv.installed)
        assertEquals(listOf("com.spotify.tv.android"), log.records().offByUs().toList())
        // ota, which was already on, still gets a record with the detail "was not off".
        assertTrue(log.records().any { it.target == "com.tcl.ota" && it.detail == "was not off" })
        assertEquals("", tv.files[Commands.MIRROR_FILE]?.decodeToString())
        assertEquals("", tv.files[Commands.REMOVED_FILE]?.decodeToString())
    }
}
