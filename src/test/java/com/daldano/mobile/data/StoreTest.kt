/*
 * Checks that everything Store writes under one directory is read back by a fresh Store on that
 * same directory: the language, the onboarding flag, known TVs, per-serial action logs, backups,
 * pinned apps and icon files. Also checks that a half-written last line of an action log is
 * skipped on read.
 */
package com.daldano.mobile.data

import com.daldano.core.ops.ActionRecord
import com.daldano.core.ops.Backup
import com.daldano.core.ops.Op
import com.daldano.core.ops.Phase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    @get:Rule val dir = TemporaryFolder()

    /**
     * Builds a backup for a G06 model with one global setting; only the serial, the time and the
     * packages change between calls.
     */
    private fun backup(serial: String, at: Long, pkgs: List<String>) =
        Backup(serial, "G06", at, pkgs, emptyList(), null, mapOf("global" to mapOf("a" to "1")))

    @Test
    fun everyRecordIsReadBackByANewStoreOnTheSameDirectory() {
        val first = Store(dir.root)
        // A fresh directory gives the defaults: English, and not onboarded.
        assertEquals("en", first.language())
        assertFalse(first.onboarded())
        first.saveLanguage("zh")
        first.remember(KnownTv("S1", "Living room", "G06", "10.0.0.5", 1))
        first.remember(KnownTv("S2", "Bedroom", "G07", "10.0.0.6", 2))
        first.remember(KnownTv("S1", "Living room", "G06", "10.0.0.9", 3))
        first.markOnboarded()
        first.actionLog("S1").append(ActionRecord(5, Op.DISABLE, "com.ads", Phase.DONE, detail = "ok"))
        // Of two backups for S1, latestBackup returns the one at time 200, with packages a and b.
        first.saveBackup(backup("S1", 100, listOf("a")))
        first.saveBackup(backup("S1", 200, listOf("a", "b")))
        // Pinned apps keep the order they were saved in, not sorted order.
        first.savePinned("S1", listOf("com.b", "com.a"))
        first.iconFile("com.a").writeBytes(byteArrayOf(1, 2))

        val again = Store(dir.root)
        assertEquals("zh", again.language())
        assertTrue(again.onboarded())
        assertEquals(listOf("10.0.0.9", "10.0.0.6"), again.knownTvs().map { it.host })
        assertEquals(listOf(ActionRecord(5, Op.DISABLE, "com.ads", Phase.DONE, detail = "ok")), again.actionLog("S1").records())
        assertTrue(again.actionLog("S2").records().isEmpty())
        assertEquals(listOf("a", "b"), again.latestBackup("S1")?.packages)
        assertNull(again.latestBackup("S2"))
        assertEquals(listOf("com.b", "com.a"), again.pinnedApps("S1"))
        assertNull(again.pinnedApps("S2"))
        // cachedIcon gives the icon file's path only once that file has been written, and null
        // otherwise.
        assertEquals(again.iconFile("com.a").path, again.cachedIcon("com.a"))
        assertNull(again.cachedIcon("com.b"))
    }

    @Test
    fun aTornLastLineOfTheActionLogIsSkipped() {
        val store = Store(dir.root)
        store.actionLog("S1").append(ActionRecord(1, Op.REMOVE, "com.x", Phase.INTENT))
        // Appends the start of a JSON record with no end, as an interrupted write would leave it.
        File(dir.root, "actions/S1.jsonl").appendText("{\"ts\":2,\"op\":")
        assertEquals(1, Store(dir.root).actionLog("S1").records().size)
    }
}
