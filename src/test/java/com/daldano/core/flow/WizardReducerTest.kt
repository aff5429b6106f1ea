/*
 * Checks the wizard's step machine by folding events through WizardReducer.reduce, which returns
 * the next Wizard, or null when an event does not apply on the current step. The then helper turns
 * that null into a failure that names the event and the step, so every chain built with it must be
 * legal from start to end. Where refusal is expected, the tests call reduce directly. Wizards are
 * compared by equality, so a Back that returns a value equal to the start proves that no field was
 * left changed.
 */
package com.daldano.core.flow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WizardReducerTest {

    /**
     * Folds left to right, so each event sees the Wizard made by the one before it, and the first
     * event that does not apply stops the chain with error.
     */
    private fun Wizard.then(vararg events: WizardEvent): Wizard =
        events.fold(this) { w, e -> WizardReducer.reduce(w, e) ?: error("$e does not apply on ${w.step}") }

    @Test
    fun cleanModeGoesForwardAndBack() {
        val connected = Wizard().then(WizardEvent.Choose(TvKind.NOT_SURE), WizardEvent.Ready, WizardEvent.Connected(amazon = false))
        // Choosing NOT_SURE still ends at the hub with kind ANDROID_TV once Connected reports
        // amazon = false.
        assertEquals(Wizard(Step.HUB, kind = TvKind.ANDROID_TV), connected)
        val tidied = connected.then(WizardEvent.OpenTidy, WizardEvent.StartTidy, WizardEvent.TidyEnded(false, true))
        assertEquals(Step.HOME_SCREEN, tidied.step)
        // Back from HOME_SCREEN lands on DONE, but finishing the home screen first and then going
        // Back reaches HUB.
        assertEquals(Step.DONE, tidied.then(WizardEvent.Back).step)
        assertEquals(Step.HUB, tidied.then(WizardEvent.HomeScreenDone, WizardEvent.Back).step)
        // A stopped tidy skips the home screen; Back during a running tidy is taken and leaves nothing.
        val tidying = connected.then(WizardEvent.OpenTidy, WizardEvent.StartTidy)
        assertEquals(Step.DONE, tidying.then(WizardEvent.TidyEnded(true, true)).step)
        assertEquals(tidying, tidying.then(WizardEvent.Back))
        // At the hub, Back has nowhere to go, so reduce gives null.
        assertNull(WizardReducer.reduce(connected, WizardEvent.Back))
        // StartOver resets to a default Wizard, even from several steps deep.
        assertEquals(Wizard(), tidied.then(WizardEvent.StartOver))
    }

    @Test
    fun fireTvAndRestoreAndSwitchModes() {
        val fire = Wizard().then(WizardEvent.Choose(TvKind.FIRE_TV))
        assertEquals(Step.GET_READY, fire.step)
        assertEquals(Step.CONNECT, fire.then(WizardEvent.Ready).step)
        assertEquals(Step.GET_READY, fire.then(WizardEvent.Ready, WizardEvent.Back).step)
        assertEquals(Wizard(), fire.then(WizardEvent.Back))
        // Connected with amazon = true keeps FIRE_TV as the kind.
        assertEquals(TvKind.FIRE_TV, fire.then(WizardEvent.Ready, WizardEvent.Connected(amazon = true)).kind)

        val restore = Wizard().then(WizardEvent.RestoreTapped, WizardEvent.Ready, WizardEvent.Connected(false))
        // Restore mode goes straight from connecting to DONE, and Back from there opens the hub.
        assertEquals(Step.DONE to Mode.RESTORE, restore.step to restore.mode)
        assertEquals(Step.HUB, restore.then(WizardEvent.Back).step)

        val hub = Wizard(Step.HUB)
        val switch = hub.then(WizardEvent.OpenHomeScreen)
        // Opening the home screen from the hub sets the mode to SWITCH.
        assertEquals(Mode.SWITCH, switch.mode)
        assertEquals(Step.HUB, switch.then(WizardEvent.Back).step)
        // Each of these tools sits one step under the hub, and both Back and ToHub return a Wizard
        // equal to the hub, not just one on the same step.
        for (open in listOf(WizardEvent.OpenRemote, WizardEvent.OpenFiles, WizardEvent.OpenCheck, WizardEvent.OpenSpace, WizardEvent.OpenAds, WizardEvent.OpenApps)) {
            assertEquals(hub, hub.then(open, WizardEvent.Back))
            assertEquals(hub, hub.then(open, WizardEvent.ToHub))
        }
        // Rescue can be opened from the starting step, unlike the hub tools, and Back from it
        // returns a default Wizard.
        assertEquals(Step.RESCUE, Wizard().then(WizardEvent.OpenRescue).step)
        assertEquals(Wizard(), Wizard().then(WizardEvent.OpenRescue, WizardEvent.Back))
    }

    @Test
    fun unsupportedKindOnlyGoesBack() {
        val unsupported = Wizard().then(WizardEvent.Choose(TvKind.SAMSUNG_LG))
        assertEquals(Step.UNSUPPORTED, unsupported.step)
        // UNSUPPORTED refuses Ready, so Back to the start is the only way on.
        assertNull(WizardReducer.reduce(unsupported, WizardEvent.Ready))
        assertEquals(Wizard(), unsupported.then(WizardEvent.Back))
        // Tools are only reached from the hub.
        assertNull(WizardReducer.reduce(Wizard(), WizardEvent.OpenTidy))
    }
}
