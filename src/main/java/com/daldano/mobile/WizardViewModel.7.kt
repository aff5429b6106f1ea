package com.daldano.mobile

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.RemoteBar
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.DebloatOutcome
import com.daldano.core.ops.Remote
import com.daldano.core.ops.TvConnectionLost
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.core.ops.isOff
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file is an excerpt of WizardViewModel. It shows the part that handles the
// remote TV connection and the actions that run on it: moving pinned apps, launching
// an app, clearing the remote message, re-checking the TV and re-tidying it. The
// members used here but declared elsewhere in the class are:
//   private fun wizard(e: WizardEvent)
//   private suspend fun reconnect(): Boolean
//   private fun remoteFor(s: TvShell): Remote
//   private fun setPinned(list: List<String>)
//   private suspend fun <T> withShell(block: suspend (TvShell) -> T): T?
class WizardViewModel(app: Application) : ViewModel() {

    private val trace = Trace(app)

    private var log: ActionLog? = null
    private var remote: Remote? = null
    private var remoteShell: TvShell? = null
    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null

    private val _ui = MutableStateFlow(UiState())

    // ---- Remote helper follow-on ----------------------------------------

    /** Move a pinned app by [delta] places and store the new pin order. */
    fun movePin(pkg: String, delta: Int) {
        val remote = _ui.value.remote
        val installed = remote.apps.map { it.pkg }
        setPinned(RemoteBar.move(installed, remote.pinned, pkg, delta))
    }

    /** Launch an app through the remote helper. */
    fun launchApp(app: RemoteApp) {
        viewModelScope.launch { withRemote { it.launchOnRemote(app) } }
    }

    /** Clear the remote's message. */
    fun dismissRemoteMessage() {
        _ui.update { it.copy(remote = it.remote.copy(message = null)) }
    }

    /**
     * Run a call against the remote helper. Reconnects when there is no shell and tries once more
     * after a lost connection; returns null and shows a message when the TV can't be reached.
     */
    private suspend fun <T> withRemote(block: suspend (Remote) -> T): T? {
        // At most two passes: the first may lose the connection, and the second reconnects and
        // retries once; a second loss falls through to the message below.
        repeat(2) {
            val shell = shell ?: run {
                _ui.update { it.copy(remote = it.remote.copy(reconnecting = true)) }
                val restored = reconnect()
                _ui.update { it.copy(remote = it.remote.copy(reconnecting = false)) }
                // This reads the property, which reconnect() is expected to set; a true result
                // with no shell still counts as a failure.
                if (!restored || shell == null) {
                    _ui.update {
                        it.copy(
                            remote = it.remote.copy(
                                message = "The TV stopped answering. Check it's on and on the same network."
                            )
                        )
                    }
                    return null
                }
                // The non-null check just above makes this assertion hold.
                shell!!
            }
            try {
                return block(remoteFor(shell))
            } catch (e: TvConnectionLost) {
                trace.line("remote: ${e.message}")
                // The Remote and its shell are dropped together, so remoteFor() builds a fresh one
                // on the next shell.
                remote?.close(); remote = null; remoteShell = null
                // Clearing the shell makes the next pass take the reconnect branch instead of
                // reusing the dead shell.
                this.shell = null
                // Loop around: the next pass reconnects, then tries once more.
            }
        }
        // Reached only when both passes ended in a lost connection.
        _ui.update {
            it.copy(
                remote = it.remote.copy(
                    message = "The TV stopped answering. Check it's on and on the same network."
                )
            )
        }
        return null
    }

    private fun runCheck() {
        val log = log ?: return
        _ui.update {
            it.copy(check = it.check.copy(running = true))
        }
        viewModelScope.launch {
            val report = withShell { buildCheckReport(log, it) }
            trace.line("check: $report")
            _ui.update {
                it.copy(
                    check = it.check.copy(
                        running = false,
                        report = report,
                        message = if (report == null)
                            RestoreUi.Finished(
                                "The TV stopped answering. Check it's on and on the same network.", false,
                            )
                        else it.check.message,
                    )
                )
            }
        }
    }

    /** Turn a remote helper package back on, then run the check again. */
    fun turnOnRemoteHelper(pkg: String) {
        val log = log ?: return
        // This stops a second tap from starting overlapping work while a check is already running.
        if (_ui.value.check.running) return
        _ui.update { it.copy(check = it.check.copy(running = true)) }
        viewModelScope.launch {
            val outcome = withShell { turnOnHelper(log, pkg, it) }
            trace.line("turn on remote helper $pkg: $outcome")
            // running is cleared before runCheck(), which sets it again for its own run.
            _ui.update { it.copy(check = it.check.copy(running = false)) }
            runCheck()
        }
    }

    /** Turn off again the apps the last check found to tidy, then run the check again. */
    fun retidy() {
        val report = _ui.value.check.report ?: return
        val log = log ?: return
        val snapshot = snapshot ?: return
        // With nothing listed to tidy, no busy state or message change happens.
        if (report.toTidy.isEmpty()) return
        wizard(WizardEvent.Busy(true))
        _ui.update {
            // The old message is cleared so a stale result doesn't show while tidying.
            it.copy(check = it.check.copy(tidying = true, message = null))
        }
        viewModelScope.launch {
            val outcome = withShell { debloatAgain(snapshot, log, report, it) }
            trace.line("re-tidy: $outcome")
            // A null outcome counts as zero apps turned off.
            val off = outcome?.results?.count { isOff(it) } ?: 0
            _ui.update {
                it.copy(
                    check = it.check.copy(
                        tidying = false,
                        message = when (outcome) {
                            is DebloatOutcome.Finished -> RestoreUi.Finished(
                                "Cleaned up again: $off ${if (off == 1) "app" else "apps"} turned off.", true,
                            )
                            is DebloatOutcome.Stopped -> RestoreUi.Finished("Stopped: ${outcome.reason}", false)
                            else -> RestoreUi.Finished(
                                "The TV stopped answering. Check it's on, then try again.", false,
                            )
                        },
                    )
                )
            }
            // Busy is released before the new check, so the wizard isn't held busy while it runs.
            wizard(WizardEvent.Busy(false))
            // The check runs again so the report shows the state after re-tidying.
            runCheck()
        }
    }

}
