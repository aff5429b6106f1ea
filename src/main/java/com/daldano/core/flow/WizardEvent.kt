/*
 * Requests that WizardReducer.reduce turns into step changes. Most of them apply on one step only
 * and give null on any other. Busy, StartOver, ConnectSaved and OpenRescue apply on any step, and
 * the hub's Open events apply only on the hub.
 */
package com.daldano.core.flow

/** What the user or the view model asks of the wizard. */
sealed interface WizardEvent {
    data object Back : WizardEvent
    data class Busy(val busy: Boolean) : WizardEvent

    // Start
    data class Choose(val kind: TvKind) : WizardEvent
    data object RestoreTapped : WizardEvent
    data object Ready : WizardEvent
    data object ConnectSaved : WizardEvent
    data object OpenRescue : WizardEvent
    /**
     * Applies only on Connect. True sets the kind to FIRE_TV and false sets it to ANDROID_TV,
     * replacing what Choose set.
     */
    data class Connected(val amazon: Boolean) : WizardEvent
    data object StartOver : WizardEvent

    // The hub and its tools
    data object ToHub : WizardEvent
    data object OpenTidy : WizardEvent
    data object OpenRemote : WizardEvent
    data object OpenFiles : WizardEvent
    data object OpenHomeScreen : WizardEvent
    data object OpenRestore : WizardEvent
    data object OpenCheck : WizardEvent
    data object OpenSpace : WizardEvent
    data object OpenAds : WizardEvent
    data object OpenApps : WizardEvent

    // Tidying
    data object StartTidy : WizardEvent
    /**
     * The pair (false, true) leads to Home screen, and any other pair, such as (true, true), leads
     * to Done.
     */
    data class TidyEnded(val endedWithoutFinishing: Boolean, val defaultHomeAvailable: Boolean) : WizardEvent
    data object HomeScreenDone : WizardEvent
    data object ToDone : WizardEvent
}
