package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.HomeApp
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.LauncherHandover
import com.daldano.core.ops.WraithCheck
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardViewModel(
    private val trace: Trace,
    private val launcherApk: (HomeApp) -> ByteArray?,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    private var log: ActionLog? = null
    private var list: DebloatList? = null
    private var backend: Backend? = null

    private var lastDock: List<String> = emptyList()
    /**
     * Must be set before homeAction or runHome is called; reading it earlier throws.
     */
    private lateinit var lastApp: HomeApp

    // Whether a home screen failure paused in the staged flow. KEEP_STOCK runs first,
    // then COMPATIBILITY once the TV owner confirms the reboot.
    private var staged = false
    private var rebootConfirmed = false

    private enum class Stage { KEEP_STOCK, COMPATIBILITY }

    /** Handles a home screen action; [onEthernet] is the user's network-cable choice. */
    fun homeAction(action: HomeAction, onEthernet: Boolean) {
        if (staged) {
            when (action) {
                HomeAction.RETRY -> runStage(Stage.KEEP_STOCK) { stages -> stages.keepStock() }
                HomeAction.CONFIRM_REBOOT -> {
                    // "I've rebooted the TV": run the compatibility stage again.
                    rebootConfirmed = true
                    runStage(Stage.COMPATIBILITY) { stages -> stages.compatibility(true, onEthernet) }
                }
                HomeAction.COMPAT_HANDOVER, HomeAction.TURN_OFF_SETUP_APP ->
                    runStage(Stage.COMPATIBILITY) { stages -> stages.compatibility(rebootConfirmed, onEthernet) }
                // Replacing a copy has no staged step, so it is ignored here.
                HomeAction.REPLACE_COPY -> {}
            }
        } else {
            when (action) {
                // A Play-store app retries through Play instead of a handover.
                HomeAction.RETRY -> if (lastApp.fromPlayStore) {
                    installFromPlayStore(lastApp)
                } else {
                    runHome { h, apk, sdk -> h.run(apk, lastDock, sdk) }
                }
                // These only act in the staged flow, so they are ignored here.
                HomeAction.CONFIRM_REBOOT, HomeAction.COMPAT_HANDOVER -> {}
                HomeAction.TURN_OFF_SETUP_APP ->
                    runHome { h, apk, sdk -> h.run(apk, lastDock, sdk, onEthernet) }
                HomeAction.REPLACE_COPY -> runHome { h, apk, sdk ->
                    if (!h.removeConflictingCopy()) {
                        HandoverOutcome.InstallFailed("The other copy couldn't be removed.")
                    } else {
                        // The old copy is gone — carry straight on into the install + handover.
                        h.run(apk, lastDock, sdk)
                    }
                }
            }
        }
    }

    private fun setupAppMessage(c: WraithCheck): String = when (c) {
        WraithCheck.OwnsWifi -> "Your TV's saved Wi-Fi belongs to Google TV's setup app, so turning that app off would drop the TV off Wi-Fi. Your old home screen stays. In TV Settings, forget this Wi-Fi network and join it again, reconnect this phone, then try again. If your TV uses a network cable instead, tick the box below and try again; DaldaNo checks that the TV really uses the cable."
        WraithCheck.SetupIncomplete -> "Your TV hasn't finished its first setup, so Google TV's setup app has to stay on. Your old home screen stays."
        WraithCheck.Persistent -> "Google TV's setup app can't be turned off on this TV, so the Home button would keep going to it. Your old home screen stays."
        is WraithCheck.Unknown -> "DaldaNo couldn't check Google TV's setup app safely (${c.why}), so it changed nothing. Your old home screen stays."
        WraithCheck.Ok -> ""
    }

    /** Runs a home-screen op on the TV through a [LauncherHandover]. */
    private fun runHome(block: suspend (LauncherHandover, ByteArray, Int) -> HandoverOutcome) {
        // Returns without queuing anything if a home op is running or the wizard is busy, so a
        // second tap can't start an overlapping handover.
        if (_ui.value.home is HomeState.Running || _ui.value.wizard.busy) return
        val app = lastApp
        // A Play-store app has no bundled APK.
        val apk = if (app.fromPlayStore) ByteArray(0) else launcherApk(app) ?: return
        val home = log ?: return
        val pair = backend ?: return
        // Falls back to 0 while no TV info is known.
        val sdk = _ui.value.tv?.sdk ?: 0
        // Busy is set before the coroutine starts and cleared only after the outcome is stored, so
        // the guard above holds for the whole run.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(home = HomeState.Running) }
        viewModelScope.launch {
            val result = handoverOnTv { shell ->
                block(LauncherHandover(shell, home, app, pair), apk, sdk)
            }
            trace.line("home screen: $result")
            _ui.update { it.copy(home = homeState(result, app)) }
            wizard(WizardEvent.Busy(false))
        }
    }
}
