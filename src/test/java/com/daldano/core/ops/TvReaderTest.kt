/*
 * Reads a fake TV into a snapshot and checks each part of it: model, SDK, serial, home activity,
 * installed and disabled packages, packages in live use and free memory. It then builds a backup
 * from that snapshot and checks that the backup matches the TV and survives a JSON round trip.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TvReaderTest {

    @Test
    fun snapshotAndBackupComeFromTheTv() = runTest {
        val tv = FakeTv.tclG06()
        // A package is disabled before the snapshot is taken, so it has to show up in both
        // snap.disabled and backup.disabled.
        tv.disabled += "com.tcl.esticker"
        val snap = TvReader.snapshot(tv)
        assertEquals("G06", snap.info.model)
        assertEquals(31, snap.info.sdk)
        assertEquals("G06TCL4C2D0F1A", snap.info.serial)
        assertEquals("com.google.android.apps.tv.launcherx/.home.HomeActivity", snap.home)
        assertTrue("com.netflix.ninja" in snap.installed && "com.tcl.esticker" in snap.disabled)
        // The home, the TV input, the keyboard and the Wi-Fi owner are in use right now.
        assertTrue(
            snap.liveProtected.containsAll(
                listOf(
                    "com.google.android.apps.tv.launcherx", "com.tcl.tvinput", "com.google.android.inputmethod.latin",
                    "com.android.tv.settings",
                ),
            ),
        )
        // memAvailableKb is nullable, and !! makes a missing reading fail the test instead of
        // being compared.
        assertTrue(snap.memAvailableKb!! > 0)

        val backup = TvReader.backup(tv, snap, 1234L)
        assertEquals(snap.installed.sorted(), backup.packages)
        assertEquals(listOf("com.tcl.esticker"), backup.disabled)
        assertEquals("TCL Smart TV Pro", backup.settings["global"]?.get("device_name"))
        // Encoding with the generated serializer and decoding back must give an equal Backup, so
        // every field has to survive JSON.
        assertEquals(backup, Json.decodeFromString<Backup>(Json.encodeToString(Backup.serializer(), backup)))
    }
}
