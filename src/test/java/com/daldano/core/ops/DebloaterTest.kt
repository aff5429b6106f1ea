/*
 * Runs Debloater against FakeTv and checks three things: what it reports, what it records in the
 * action log and what it leaves on the TV. DroppingShell passes every TvShell call to the fake but
 * lets run succeed only a set number of times. This lets a test cut the link partway through and
 * see the outcome become Disconnected, carrying the results gathered so far.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A link that drops after [left] more commands. */
class DroppingShell(private val tv: FakeTv, private var left: Int) : TvShell by tv {
    override suspend fun run(command: String): String {
        // The check reads left before decrementing it, so with left = 7 the first seven commands
        // go through and the eighth throws TvConnectionLost.
        if (left-- <= 0) throw TvConnectionLost("link down")
        return tv.run(command)
    }
}

class DebloaterTest {

    @Test
    fun turnsAppsOffAndRecordsThem() = runTest {
        val tv = FakeTv.tclG06()
        val log = MemoryActionLog()
        val seen = mutableListOf<PkgResult>()
        var waits = 0
        val out = Debloater(tv, log) { waits++ }.run(
            toTidy = listOf(
                "com.tcl.guard", "com.google.android.gms", "com.tcl.esticker", "com.not.there", "com.tcl.gallery",
                "com.spotify.tv.android",
            ),
            liveProtected = emptySet(),
            listKeep = setOf("com.tcl.esticker"),
            onResult = { seen += it },
            remove = setOf("com.tcl.gallery", "com.spotify.tv.android"),
        )
        // esticker is skipped because it is in listKeep, gms is skipped with nothing passed as
        // protected, and Removed marks Spotify as yours but not the TCL gallery.
        val expected = listOf(
            PkgResult.Disabled("com.tcl.guard"), PkgResult.Skipped("com.google.android.gms"),
            PkgResult.Skipped("com.tcl.esticker"), PkgResult.NotInstalled("com.not.there"),
            PkgResult.Removed("com.tcl.gallery", yours = false), PkgResult.Removed("com.spotify.tv.android", yours = true),
        )
        assertEquals(DebloatOutcome.Finished(expected), out)
        assertEquals(expected, seen)
        // Three waits, the same number as the apps disabled or removed in this run.
        assertEquals(3, waits)
        assertTrue("com.tcl.guard" in tv.disabled && "com.tcl.gallery" in tv.removed)
        // offByUs gives only the disabled and removed packages, in order, leaving out the skipped
        // and absent ones.
        assertEquals(listOf("com.tcl.guard", "com.tcl.gallery", "com.spotify.tv.android"), log.records().offByUs().toList())
        // The undo lists on the TV hold them before anything was changed.
        assertEquals("com.tcl.guard\n", tv.files[Commands.MIRROR_FILE]?.decodeToString())
        assertEquals("com.tcl.gallery\ncom.spotify.tv.android\n", tv.files[Commands.REMOVED_FILE]?.decodeToString())
    }

    @Test
    fun stopsWithWhatItDidWhenTheLinkDrops() = runTest {
        val tv = FakeTv.tclG06()
        val log = MemoryActionLog()
        // Three list reads, three commands for the first app, then the undo line of the second.
        val out = Debloater(DroppingShell(tv, 7), log) {}.run(listOf("com.tcl.ota", "com.tcl.appmarket2"), emptySet(), emptySet())
        assertEquals(DebloatOutcome.Disconnected(listOf(PkgResult.Disabled("com.tcl.ota"))), out)
        // The first app has both INTENT and DONE, while the second has only the INTENT written
        // before its command failed.
        assertEquals(listOf(Phase.INTENT, Phase.DONE, Phase.INTENT), log.records().map { it.phase })
        // The second app was never turned off.
        assertTrue("com.tcl.appmarket2" !in tv.disabled)
    }
}
