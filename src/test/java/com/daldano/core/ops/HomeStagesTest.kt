/*
 * Checks HomeStages.compatibility on a TV whose Wi-Fi is owned by the setup app: it refuses over
 * Wi-Fi, but goes on when the fake has ethernet and ends with this app's launcher set as home.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeStagesTest {

    private fun tv() = FakeTv.tclG06().apply {
        addApp("com.daldano.tv", system = false, launcher = false, home = 0)
        wifiOwner = "com.google.android.tungsten.setupwraith"
    }

    /**
     * SDK 31 and no-op sleep and settle make the stages run without real delays.
     */
    private fun stages(tv: FakeTv) = HomeStages(tv, MemoryActionLog(), 31, sleep = {}, settle = {})

    @Test
    fun anEthernetCableLetsTheSetupAppGoThoughItOwnsTheWifi() = runTest {
        val onWifi = tv()
        // cableClaimed alone is not enough; the fake must also report ethernet.
        assertEquals(HandoverOutcome.SetupAppBlocked(WraithCheck.OwnsWifi), stages(onWifi).compatibility(true, cableClaimed = true))
        val cabled = tv().apply { ethernet = true }
        assertEquals(
            HandoverOutcome.Done("com.google.android.apps.tv.launcherx"),
            stages(cabled).compatibility(true, cableClaimed = true),
        )
        assertEquals("com.daldano.tv/.MainActivity", Parse.component(cabled.run(Commands.RESOLVE_HOME)))
    }
}
