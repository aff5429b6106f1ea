package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.FoundTv
import com.daldano.core.flow.Mode
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.Launchers
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.Finisher
import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.core.ops.WraithCheck
import com.daldano.mobile.net.Backend
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Asks the backend whether debugging is off on the TV at [host] and reports the result through [vm]. */
private suspend fun runDebuggingOffCheck(backend: Backend, vm: WizardViewModel, host: String) {
}

/**
 * The state machine behind every step, for both the clean-up and the switch.
 */
class WizardViewModel : ViewModel() {
    private val _ui = MutableStateFlow(UiState())

    private var shell: TvShell? = null
    private var backend: Backend? = null
    private var found: FoundTv? = null
    /** The TV's state as the scan saw it. */
    private var snapshot: TvSnapshot? = null
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    /** One in-flight TV command at a time: every TV command goes through this lock. */
    private val tvLock = Mutex()

    private companion object

    // ── home-screen switch ──────────────────────────────────────────────────

    /** Turns the outcome of a home-screen handover into what the home step shows. */
    private fun homeState(o: HandoverOutcome, app: HomeApp): HomeState = when (o) {
        is HandoverOutcome.Done -> HomeState.Installed(app)
        HandoverOutcome.NotInstalled -> HomeState.Problem(
            "The selected home app isn't installed yet. Install it from the Play Store on your TV, then try again.",
            false, HomeAction.RETRY,
        )
        is HandoverOutcome.NeedsChoice -> {
            // Only the claimants that aren't stock launchers or system setup apps are worth naming.
            val others = o.claimants
                .filter {
                    it !in Launchers.KNOWN_STOCK &&
                        it != "com.google.android.tungsten.setupwraith" &&
                        it != "com.android.tv.settings"
                }
                .joinToString { c -> _ui.value.labels[c] ?: AppLabels.label(c) }
            // If every claimant was filtered out, the list is blank and the message reads "(more
            // than one)".
            HomeState.Problem(
                "Your TV has another home screen app installed (${others.ifBlank { "more than one" }}). " +
                    "Android would ask which to use every time you press Home, so DaldaNo changed nothing. " +
                    "Remove the other one first, or keep your current home screen.",
                false,
            )
        }
        is HandoverOutcome.SetupAppBlocked -> HomeState.Problem(
            setupAppMessage(o.check), false,
            if (o.check == WraithCheck.OwnsWifi) HomeAction.TURN_OFF_SETUP_APP else null,
        )
        is HandoverOutcome.UnknownHome -> HomeState.Problem(
            "Your TV uses a home screen DaldaNo doesn't know, so it left Home alone.", false,
        )
        HandoverOutcome.SignatureConflict -> HomeState.Problem(
            "Another copy of this home screen is already on your TV. Replace it with DaldaNo's?",
            false, HomeAction.REPLACE_COPY,
        )
        is HandoverOutcome.InstallBlocked -> HomeState.Problem(
            "This TV doesn't allow extra home screens. The clean-up still worked.", false,
        )
        is HandoverOutcome.InstallFailed -> HomeState.Problem(
            "The home screen didn't install, so nothing about Home changed.", false, HomeAction.RETRY,
        )
        is HandoverOutcome.StartFailed -> HomeState.Problem(
            "The new home screen didn't open, so DaldaNo left your old one on.", false, HomeAction.RETRY,
        )
        is HandoverOutcome.SetupWraithTookHome -> HomeState.Problem(
            if (o.rolledBack) {
                "Google TV's setup app took the Home button once the old home screen was off, so DaldaNo put everything back. Tap try again: it turns the setup app off first this time."
            } else {
                "Google TV's setup app grabbed Home and putting your old home screen back didn't finish. Tap Restore everything."
            },
            !o.rolledBack,
            if (o.rolledBack) HomeAction.TURN_OFF_SETUP_APP else null,
        )
        is HandoverOutcome.RolledBack -> {
            // The part before '/' is treated as the package name used to look up a label, e.g.
            // "com.example.home/.Main" gives "com.example.home". With no homeNow the message says
            // "another app".
            val homeName = o.homeNow?.substringBefore('/')?.let { pkg ->
                _ui.value.labels[pkg] ?: AppLabels.label(pkg)
            } ?: "another app"
            HomeState.Problem(
                "The new home screen opened, but the Home button still went to $homeName, " +
                    "so DaldaNo put your old home screen back. Share logs if this keeps happening.",
                false, HomeAction.RETRY,
            )
        }
        is HandoverOutcome.RollbackFailed -> HomeState.Problem(
            "Home didn't switch over and putting the old one back didn't stick. Your TV still works; tap Restore everything, or share logs with us.",
            true, rescue = o.rescue,
        )
        HandoverOutcome.Disconnected -> HomeState.Problem(
            "The TV stopped answering. Check it's on, then try again.", true, HomeAction.RETRY,
        )
        HandoverOutcome.RebootCheckpoint -> HomeState.Problem(
            "Restart the TV once, then try again.", false, HomeAction.RETRY,
        )
    }

    fun homeContinue() {
        wizard(WizardEvent.HomeScreenDone)
    }

    // ── done page ───────────────────────────────────────────────────────────

    private fun enterDone() {
        // Read the log into a local once, so the update lambda sees one value even if update
        // retries it.
        val log = this.log
        // homeInstalled is fixed from the home step's state at the moment the done page is
        // entered.
        _ui.update {
            it.copy(
                done = it.done.copy(
                    homeInstalled = it.home is HomeState.Installed,
                    records = log?.records() ?: emptyList(),
                ),
            )
        }
        // Only the clean-up measures freed memory. The switch leaves freedMb as it was.
        if (_ui.value.wizard.mode == Mode.CLEAN) {
            viewModelScope.launch {
                // Without a shell nothing is measured and the freed amount stays unset.
                val shell = shell ?: return@launch
                // A failed measurement just leaves the freed amount unknown.
                val report = runCatching {
                    // Measuring runs under tvLock so it never interleaves with another TV command.
                    // The scan's available-memory figure is the baseline, so with no snapshot
                    // there is no baseline to measure against.
                    tvLock.withLock { Finisher.measure(shell, snapshot?.memAvailableKb) }
                }.getOrNull()
                // A null report stores null, which the done page treats as an unknown freed
                // amount.
                _ui.update { it.copy(done = it.done.copy(freedMb = report?.freedMb)) }
            }
        }
    }

    fun checkDebuggingOff() {
        // With no backend or no found TV this returns without touching debugCheck, so it never
        // shows CHECKING for a check that can't run.
        val backend = backend ?: return
        val host = found?.host ?: return
        _ui.update { it.copy(done = it.done.copy(debugCheck = DebugCheck.CHECKING)) }
        viewModelScope.launch {
            // The view model itself is passed, not the coroutine scope, so the check reports
            // through it.
            runDebuggingOffCheck(backend, this@WizardViewModel, host)
        }
    }
}
