package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.HomeApp
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.HomeStages
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.WraithCheck
import com.daldano.core.ops.disabledByUs
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives the home-screen handover wizard: it hands the TV's home role over,
 * keeps the TV connection alive, and turns the outcome into the state the
 * screen shows.
 */
class WizardViewModel : ViewModel() {

    private var backend: Backend? = null
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    private var shell: TvShell? = null
    private val trace = Trace()
    private val _ui = MutableStateFlow(UiState())

    /** Serializes shell work on the TV. */
    private val tvLock = Mutex()

    /** The last HomeApp a handover was started with. */
    private var lastApp = HomeApp.DALDANO

    /** Which handover stage runStage runs. */
    private enum class Stage { KEEP_STOCK, COMPATIBILITY }

    /**
     * Runs [op] on the connected shell under the TV lock, connecting first if
     * needed. When the shell drops mid-run, it reconnects and runs [op] again.
     */
    private suspend fun handoverOnTv(op: suspend (TvShell) -> HandoverOutcome): HandoverOutcome {
        while (true) {
            // reconnect() is expected to set shell when it returns true, or the !! throws.
            val current = shell ?: if (reconnect()) shell!! else null
            if (current == null) return HandoverOutcome.Disconnected
            // Only op runs under the lock, so connecting and reconnecting never wait on other TV
            // work.
            val outcome = tvLock.withLock { op(current) }
            // Only Disconnected is retried. Any other outcome, failures included, goes straight
            // back to the caller.
            if (outcome != HandoverOutcome.Disconnected) return outcome
            // This clears the dropped shell so the next pass and later calls reconnect instead of
            // reusing it. The loop repeats as long as each reconnect succeeds.
            shell = null
            if (!reconnect()) return outcome
        }
    }

    /**
     * Runs a stage's block on the TV and shows its outcome in `home`. Does
     * nothing while a handover runs, the wizard is busy, or the log or backend
     * is missing.
     */
    private fun runStage(stage: Stage, block: suspend (HomeStages) -> HandoverOutcome) {
        // These checks drop repeated taps while a stage or other wizard work is in progress.
        if (_ui.value.home is HomeState.Running) return
        if (_ui.value.wizard.busy) return
        val log = log ?: return
        val backend = backend ?: return
        // An sdk of 0 stands for unknown TV info.
        val sdk = _ui.value.tv?.sdk ?: 0
        // Stages always hand over DaldaNo itself.
        lastApp = HomeApp.DALDANO
        // Busy and Running are set before the launch, so a second call returns at the guards
        // before this coroutine starts.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(home = HomeState.Running) }
        viewModelScope.launch {
            val output = handoverOnTv { shell ->
                block(HomeStages(shell, log, sdk, trace, backend))
            }
            trace.line("home handover ${stage.name.lowercase()}: $output")
            // The home state is shown before busy clears, so the screen never reads idle while
            // still Running.
            _ui.update { it.copy(home = stagedState(output, stage)) }
            wizard(WizardEvent.Busy(false))
        }
    }

    /** An app id to a friendly name for the result text. */
    private fun labelOf(component: String?): String? =
        component?.substringBefore('/')?.let { _ui.value.labels[it] ?: AppLabels.label(it) }

    /** Turns a stage's handover outcome into the home state the screen shows. */
    private fun stagedState(output: HandoverOutcome, stage: Stage): HomeState = when (output) {
        is HandoverOutcome.Done -> {
            val disabled = output.disabledStock
            val off = if (disabled != null) {
                val want = listOf(disabled, "com.google.android.tungsten.setupwraith")
                // This names only the apps the log records as disabled by us. If the log holds
                // neither, it names the stock home alone. An id is labelled by its package before
                // '/', so "a.b/.Main" looks up "a.b", and it shows an empty name when there is no
                // label.
                val ours = want.filter { it in (log?.records() ?: emptyList()).disabledByUs() }
                    .ifEmpty { listOf(disabled) }
                "Turned off, never uninstalled: ${ours.joinToString { labelOf(it) ?: "" }}. Restore everything turns them back on and makes your original home screen Home again."
            } else {
                "Your original home screen is still installed and turned on. Restore everything makes it Home again."
            }
            HomeState.Installed(HomeApp.DALDANO, off)
        }
        is HandoverOutcome.RolledBack -> {
            // Only a KEEP_STOCK rollback offers the compatibility retry. A compatibility rollback
            // has no next step.
            if (stage == Stage.KEEP_STOCK) {
                HomeState.Problem(
                    "DaldaNo works, but this TV sent the Home button back to ${labelOf(output.homeNow) ?: "its original home screen"}, so DaldaNo put that one back as Home. DaldaNo can try again by turning off only that home screen. It's never uninstalled, and Restore everything turns it back on.",
                    onTvHelp = false, action = HomeAction.COMPAT_HANDOVER, dismissable = true,
                )
            } else {
                HomeState.Problem(
                    "This TV's firmware keeps the Home button for ${labelOf(output.homeNow) ?: "its original home screen"}, so DaldaNo put everything back. DaldaNo stays installed: open it from your TV's apps.",
                    false, dismissable = true,
                )
            }
        }
        HandoverOutcome.RebootCheckpoint ->
            HomeState.Problem(
                "This TV runs CVTE firmware, so DaldaNo checks a restart before it turns anything off. Restart the TV now, with DaldaNo still installed. When the TV is back, the Home button works and this phone reconnects, tap continue. Nothing has been turned off.",
                false, HomeAction.CONFIRM_REBOOT, dismissable = true,
            )
        is HandoverOutcome.SetupAppBlocked ->
            HomeState.Problem(
                setupAppMessage(output.check),
                false,
                // Only a Wi-Fi owner or an unknown check offers turning the setup app off.
                if (output.check == WraithCheck.OwnsWifi || output.check is WraithCheck.Unknown)
                    HomeAction.TURN_OFF_SETUP_APP else null,
                dismissable = true,
            )
        is HandoverOutcome.UnknownHome ->
            HomeState.Problem(
                "DaldaNo couldn't identify which app runs your TV's home screen, so it left Home alone. DaldaNo stays installed: open it from your TV's apps.",
                false, dismissable = true,
            )
        else -> homeState(output, HomeApp.DALDANO).let { state ->
            if (state is HomeState.Problem) state.copy(
                // This path hands over the running app itself, so the
                // replace-copy action is dropped here.
                action = if (state.action == HomeAction.REPLACE_COPY) null else state.action,
                dismissable = true,
            ) else state
        }
    }

}
