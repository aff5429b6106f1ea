/*
 * Checks TvCheck after a tidy and a simulated update. It finds apps the log shows as off that are
 * on again, and listed apps that are installed now but were not in the backup. It merges both into
 * toTidy.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class TvCheckTest {

    @Test
    fun findsAnAppTheTvTurnedBackOn() = runTest {
        val tv = FakeTv.tclG06()
        val log = MemoryActionLog()
        // The installed set taken before any change serves as the backup to compare against.
        val backup = TvReader.snapshot(tv).installed
        Debloater(tv, log) {}.run(listOf("com.tcl.guard", "com.tcl.ota"), emptySet(), emptySet())
        // A TV update turns one back on and brings a new app that is on the list.
        tv.disabled -= "com.tcl.guard"
        tv.addApp("com.tcl.newpromo", system = true, launcher = false)
        val report = TvCheck(tv, log).run(
            knownAbsent = listOf("com.tcl.newpromo", "com.tcl.esticker", "com.tcl.ota"),
            backupPackages = backup,
            liveProtected = emptySet(),
            listKeep = emptySet(),
        )
        assertEquals(listOf("com.tcl.guard"), report.backOn)
        // esticker is on the list, but it was already in the backup, so only newpromo counts as
        // new.
        assertEquals(listOf("com.tcl.newpromo"), report.newOnList)
        assertEquals(listOf("com.tcl.guard", "com.tcl.newpromo"), report.toTidy)
        // ota is the one app still off.
        assertEquals(1, report.stillOff)
        assertFalse(report.allGood || report.homeChanged)
    }
}
