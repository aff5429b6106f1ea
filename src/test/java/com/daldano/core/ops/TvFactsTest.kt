/*
 * Checks TvFacts.read, which reports each app's size, whether it is the user's own and whether it
 * starts at boot, along with storage totals. It also checks freeCaches, which clears app caches
 * and reports a running total of the MB freed.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TvFactsTest {

    @Test
    fun freesCachesWithProgress() = runTest {
        val tv = FakeTv.tclG06()
        val before = TvFacts.read(tv)
        val netflix = before.apps.getValue("com.netflix.ninja")
        assertTrue(netflix.appMb > 0 && !netflix.yours && before.apps.getValue("com.spotify.tv.android").yours)
        assertTrue(before.apps.getValue("com.tcl.guard").startsAtBoot)
        val cache = before.storage!!.cacheMb!!
        assertTrue(cache > 0 && before.storage!!.freeMb!! < before.storage!!.totalMb!!)

        val ticks = mutableListOf<Int>()
        val result = TvFacts.freeCaches(tv, { ticks += it })
        assertTrue(result.finished)
        // The ticks never go down and the last one equals freedMb, so each tick is a running
        // total.
        assertTrue(ticks.size > 1 && ticks == ticks.sorted() && ticks.last() == result.freedMb)
        // Whole MB are counted apart for each app, so the free space may gain a little more.
        assertTrue(result.freedMb >= cache)
        // After clearing, read reports no cache left.
        assertEquals(0, TvFacts.read(tv).storage!!.cacheMb)
    }
}
