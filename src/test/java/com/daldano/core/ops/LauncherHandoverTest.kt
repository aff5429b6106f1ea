/*
 * Checks LauncherHandover, which installs an APK, turns off the stock launcher and the setup app,
 * sets a new home and writes the dock, and then Restorer, which undoes all of it. The APK is a zip
 * holding only a plain-text manifest, enough for FakeTv to find the package and its HOME activity.
 * clock, sleep and settle are stubbed, so the run takes no real time.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherHandoverTest {

    /** An APK whose manifest names our package and a HOME activity, as FakeTv reads it. */
    private val apk = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            it.write(
                ("<manifest package=\"com.daldano.tv\"><application><activity android:name=\".MainActivity\">" +
                    "<intent-filter><category android:name=\"android.intent.category.HOME\"/></intent-filter>" +
                    "</activity></application></manifest>").toByteArray(),
            )
        }
    }.toByteArray()

    private fun handover(tv: FakeTv, log: ActionLog) = LauncherHandover(tv, log, clock = { 1_000L }, sleep = {}, settle = {})

    @Test
    fun installsSetsAndChecksOurHome() = runTest {
        val tv = FakeTv.tclG06()
        val log = MemoryActionLog()
        val out = handover(tv, log).run(apk, listOf("com.netflix.ninja"), sdk = 31)
        assertEquals(HandoverOutcome.Done("com.google.android.apps.tv.launcherx"), out)
        // RESOLVE_HOME now gives the activity named in the manifest.
        assertEquals("com.daldano.tv/.MainActivity", Parse.component(tv.run(Commands.RESOLVE_HOME)))
        assertTrue(tv.disabled.containsAll(listOf("com.google.android.apps.tv.launcherx", "com.google.android.tungsten.setupwraith")))
        // The dock went into the launcher's config, and the disabled apps onto the TV's undo list.
        assertTrue("com.netflix.ninja" in tv.run(Commands.lookReadConfig("com.daldano.tv")))
        // The undo list holds the setup app before the launcher, and its last line is left out of
        // the comparison.
        assertEquals(
            listOf("com.google.android.tungsten.setupwraith", "com.google.android.apps.tv.launcherx"),
            Parse.lines(tv.run(Commands.READ_MIRROR)).dropLast(1),
        )
        val home = log.records().last()
        // The last record is SET_HOME with phase DONE, and its previous field holds the old home's
        // component so that it can be set back later.
        assertEquals(listOf(Op.SET_HOME, Phase.DONE), listOf(home.op, home.phase))
        assertEquals("com.google.android.apps.tv.launcherx/.home.HomeActivity", home.previous)

        // Restoring puts everything back, the old home included.
        val restored = Restorer(tv, log).run()
        assertTrue(restored is RestoreOutcome.Done && restored.homeRestored)
        // After the restore, the stock launcher's activity resolves as home again.
        assertEquals("com.google.android.apps.tv.launcherx/.home.HomeActivity", Parse.component(tv.run(Commands.RESOLVE_HOME)))
        assertTrue(tv.disabled.isEmpty())
    }

    @Test
    fun refusesWhileTheSetupAppOwnsTheWifi() = runTest {
        val tv = FakeTv.tclG06()
        // The setup app owning the Wi-Fi, with no ethernet, makes the handover stop before it
        // changes anything.
        tv.wifiOwner = "com.google.android.tungsten.setupwraith"
        val out = handover(tv, MemoryActionLog()).run(apk, emptyList(), sdk = 31)
        assertEquals(HandoverOutcome.SetupAppBlocked(WraithCheck.OwnsWifi), out)
        // Nothing was turned off and the home was left alone.
        assertTrue(tv.disabled.isEmpty())
        assertNull(tv.chosenHome)
    }
}
