/*
 * Checks how a TV's debloat list becomes picks and rows. Grouping.candidates keeps the installed
 * entries of the TV's own list, leaves out its keep set and gives each a Group. moreCandidates
 * adds installed entries from the other lists that are neither kept nor already picked.
 * AllApps.build places every installed package, except those in its fourth argument, into a Tier
 * with an Origin and a note.
 */
package com.daldano.core.lists

import org.junit.Assert.assertEquals
import org.junit.Test

class AllAppsTest {

    private val list = DebloatList(
        "tcl-g06", "TCL G06",
        listOf(ListEntry("com.tcl.esticker", "Demo banners", "ads_tracking"), ListEntry("com.tcl.kept", "Kept", "preloaded")),
        listOf(ListEntry("com.google.android.katniss", "Voice button", "voice")),
        listOf("G06"), "TCL", setOf("com.tcl.kept"), false, false,
    )
    private val other = DebloatList(
        "tcl-c645", "TCL C645", listOf(ListEntry("com.tcl.t_cast", "Mirroring", "casting")), emptyList(),
        listOf("C645"), "TCL", emptySet(), false, false,
    )
    private val installed = setOf(
        "com.tcl.esticker", "com.tcl.kept", "com.google.android.katniss", "com.tcl.t_cast",
        "com.android.systemui", "com.google.android.tvlauncher", "com.example.game", "com.netflix.ninja", "com.tcl.off",
    )

    @Test
    fun candidatesKeepGroupsAndSkipKeptAndProtected() {
        val picked = Grouping.candidates(list, installed, liveProtected = emptySet())
        // Required entries come preselected and optional ones do not: esticker gives true, katniss
        // gives false, and com.tcl.kept, being in keep, is not listed.
        assertEquals(listOf("com.tcl.esticker" to true, "com.google.android.katniss" to false), picked.map { it.pkg to it.selected })
        assertEquals(listOf(Group.ADS_TRACKING, Group.VOICE), picked.map { it.group })
        // Only t_cast from the other list remains, because the own list's packages are either in
        // the picked set passed last or in keep.
        val more = Grouping.moreCandidates(listOf(list, other), installed, emptySet(), list.keep, picked.map { it.pkg }.toSet())
        assertEquals(listOf("com.tcl.t_cast"), more.map { it.pkg })
        // Netflix has empty note and group text yet maps to STREAMING, so groupOf decides from the
        // package name here.
        assertEquals(Group.STREAMING, Grouping.groupOf(ListEntry("com.netflix.ninja", "", "")))
    }

    @Test
    fun rowsGetTiersAndOrigins() {
        val rows = AllApps.build(list, listOf(list, other), installed, setOf("com.tcl.off"), setOf("com.example.game"), emptySet())
            .associateBy { it.pkg }
        // com.tcl.off, named in the fourth argument, gets no row; every other installed package
        // gets one.
        assertEquals(installed - "com.tcl.off", rows.keys)
        assertEquals(Tier.RECOMMENDED, rows.getValue("com.tcl.esticker").tier)
        assertEquals(true, rows.getValue("com.tcl.esticker").selected)
        assertEquals(Tier.YOUR_CALL, rows.getValue("com.tcl.kept").tier)
        // A kept package becomes YOUR_CALL, and its note puts a fixed sentence in front of the
        // entry's own note.
        assertEquals("This TV's list keeps it on. Kept", rows.getValue("com.tcl.kept").note)
        assertEquals(Tier.OTHER_TVS, rows.getValue("com.tcl.t_cast").tier)
        // System UI and the stock launcher are LOCKED although no list names them.
        assertEquals(Tier.LOCKED, rows.getValue("com.android.systemui").tier)
        assertEquals(Tier.LOCKED, rows.getValue("com.google.android.tvlauncher").tier)
        // Netflix is on no list, so it is UNLISTED, yet it still gets a group.
        assertEquals(Tier.UNLISTED, rows.getValue("com.netflix.ninja").tier)
        assertEquals(Group.STREAMING, rows.getValue("com.netflix.ninja").group)
        val yours = rows.getValue("com.example.game")
        // com.example.game, named in the fifth argument, gets YOURS as both tier and origin.
        assertEquals(Tier.YOURS to Origin.YOURS, yours.tier to yours.origin)
        assertEquals(Origin.TV, rows.getValue("com.tcl.esticker").origin)
    }
}
