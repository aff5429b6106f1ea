package com.daldano.mobile

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.FoundTv
import com.daldano.core.flow.Step
import com.daldano.core.flow.TvKind
import com.daldano.core.flow.WizardEvent
import com.daldano.core.flow.WizardReducer
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.DesktopReport
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The wizard brain: the `Wizard` state machine driving actions on the user's TV.
 */
class WizardViewModel(app: Application) : ViewModel() {

    private val store = Store(app)
    private val trace: Trace = store.trace

    private val _ui = MutableStateFlow(UiState(savedTvs = store.tvs()))
    private val tvLock = Mutex()

    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null
    private var pendingSaved: FoundTv? = null
    private var playStoreJob: Job? = null

    // ---------- desktop checks ----------

    /** Runs [action] on the connected TV under the TV lock and shows its JSON result. */
    private fun desktopOperation(action: suspend (TvShell) -> JSONObject) {
        _ui.update { it.copy(desktop = it.desktop?.copy(busy = true, message = null)) }
        viewModelScope.launch {
            try {
                val result = tvLock.withLock {
                    val sh = shell ?: error("Reconnect to your TV first.")
                    action(sh)
                }
                _ui.update {
                    it.copy(
                        desktop = it.desktop?.copy(
                            busy = false,
                            output = result.toString(),
                            message = "Read back from TV."
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope still stops this coroutine instead of
                // being shown to the user as a failure.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        desktop = it.desktop?.copy(
                            busy = false,
                            output = null,
                            message = e.message
                                ?: "Connection lost. Reconnect and read the TV before trying again."
                        )
                    )
                }
            }
        }
    }

    /** Records the owner's own verdict for a check the phone cannot verify itself. */
    fun desktopEvidence(check: String, passed: Boolean) {
        // Only checks the owner can judge by eye are accepted. Any other name is ignored silently,
        // so phone-verified rows cannot be overridden.
        if (check !in setOf(
                "Physical remote Home", "Wake from standby", "Return after reboot",
                "HDMI picture and sound", "D-pad from every edge", "Debugging closed after use"
            )
        ) return
        // Ignored while a report is being collected, because the incoming report would replace
        // this edit.
        if (_ui.value.desktop?.busy == true) return
        _ui.update {
            // Rewrites only the table row that starts with "| $check |" and keeps every other line
            // as it is. With no report yet, nothing changes.
            val d = it.desktop
            it.copy(
                desktop = d?.copy(
                    report = d.report?.lineSequence()?.joinToString("\n") { line ->
                        if (line.startsWith("| $check |")) {
                            "| $check | ${if (passed) "PASS" else "FAIL"} (owner confirmed) |"
                        } else {
                            line
                        }
                    }
                )
            )
        }
    }

    /** Collects the full desktop report from the connected TV. */
    fun desktopReport() {
        // Stops a second collection from starting while one is still running.
        if (_ui.value.desktop?.busy == true) return
        _ui.update { it.copy(desktop = it.desktop?.copy(busy = true, message = null)) }
        viewModelScope.launch {
            try {
                // Holds the TV lock so report commands do not interleave with other commands sent
                // to the same shell.
                val report = tvLock.withLock {
                    // error() throws with this text, and the catch below shows it as the message.
                    val sh = shell ?: error("Reconnect to your TV first.")
                    DesktopReport(sh).collect()
                }
                _ui.update { it.copy(desktop = it.desktop?.copy(busy = false, report = report)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(desktop = it.desktop?.copy(busy = false, message = e.message)) }
            }
        }
    }

    // ---------- the single transition entry ----------

    private fun wizard(e: WizardEvent) {
        val from = _ui.value.wizard
        // A null result means the event does not apply in the current state, so it is dropped.
        val to = WizardReducer.reduce(from, e) ?: return
        // An unchanged state produces no trace line and no update.
        if (to == from) return
        // Leaving the home screen cancels its Play Store work, so that work does not keep running
        // on other steps.
        if (from.step == Step.HOME_SCREEN && to.step != Step.HOME_SCREEN) {
            playStoreJob?.cancel()
        }
        trace.line("wizard ${from.step} -> ${to.step} (${e::class.simpleName})")
        _ui.update { it.copy(wizard = to) }
        // Entry actions run only when the step changes, not on updates within the same step.
        if (from.step != to.step) onEnter(to.step, from.step)
    }

    private fun onEnter(step: Step, from: Step) {
        when (step) {
            Step.CONNECT -> {
                // A saved TV picked by the user goes first; otherwise scan.
                val p = pendingSaved
                if (p != null) {
                    // Cleared before connecting, so a later return to CONNECT scans instead of
                    // reusing this TV.
                    pendingSaved = null
                    connect(ConnectEvent.Pick(p))
                } else {
                    connect(ConnectEvent.StartScan)
                }
            }
            Step.WELCOME -> disconnect()
            Step.DONE -> enterDone()
            Step.HOME_SCREEN -> enterHome()
            Step.HUB -> enterHub()
            // The review is rebuilt only when arriving from the hub. Other ways in keep the
            // existing review.
            Step.REVIEW -> if (from == Step.HUB) snapshot?.let { prepareReview(it) }
            Step.REMOTE -> enterRemote()
            Step.SEND_FILES -> {
                enterFiles()
                enterRemote()
            }
            Step.CHECK -> recheck()
            Step.SPACE -> enterSpace()
            Step.ADS -> enterAds()
            // Loading is skipped if a load is already in progress.
            Step.APPS -> if (_ui.value.apps.busy == null) loadApps()
            else -> Unit
        }
    }

    // ---------- onboarding ----------

    /** The single TV-kind question. */
    fun choose(kind: TvKind) = wizard(WizardEvent.Choose(kind))
    fun connectNew() {
        choose(TvKind.ANDROID_TV)
        // Returning users skip straight past onboarding.
        if (store.onboarded()) ready()
    }

    /** Checks the first few remembered TVs in the background. */
    fun probeSaved() {
        // At most the first five saved TVs are probed.
        val tvs = _ui.value.savedTvs.take(5)
        if (tvs.isEmpty()) return
        viewModelScope.launch {
            probeReachable(tvs)
        }
    }

    fun restoreTapped() = wizard(WizardEvent.RestoreTapped)
    fun ready() = wizard(WizardEvent.Ready)
    fun startOver() = wizard(WizardEvent.StartOver)
    fun openTidy() = wizard(WizardEvent.OpenTidy)
    fun openRemote() = wizard(WizardEvent.OpenRemote)
    fun openFiles() {
        _ui.update { it.copy(filesBusy = false) }
        wizard(WizardEvent.OpenFiles)
    }

}
