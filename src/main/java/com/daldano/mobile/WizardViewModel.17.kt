package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.lists.HomeApp
import com.daldano.core.ops.Commands
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class WizardViewModel : ViewModel() {

    private companion object
    /** Cancellable wait on the Play Store for the chosen home app. */
    private var playStoreJob: Job? = null

    /**
     * Install the chosen home app from the Play Store, then continue the
     * install as soon as it appears. The app's Play Store page is opened on
     * the TV, and the package is polled every three seconds, up to 100 times;
     * once its presence check succeeds we move straight on.
     */
    private fun installFromPlayStore(app: HomeApp) {
        // Cancelling the earlier wait keeps one poll at a time, so two waits can't both reach
        // runHome.
        playStoreJob?.cancel()
        playStoreJob = viewModelScope.launch {
            // With no shell the job ends without changing the state.
            val shell = shell ?: return@launch
            // If it's somehow already present, just install it.
            if (!isOnTv(app.pkg)) {
                // Failure to open the store page is ignored; the poll below still runs.
                runCatching { tvLock.withLock { shell.run(Commands.playStorePage(app.pkg)) } }
                _ui.update { it.copy(homeState = HomeState.WaitingForPlayStore(app)) }
                trace.line("waiting for ${app.pkg} from the Play Store")
                var found = false
                // Each attempt waits before checking, so the first check comes three seconds after
                // the store page opens, and giving up takes 100 × 3 s = 300 s, about five minutes.
                for (attempt in 1..100) {
                    delay(3_000)
                    if (isOnTv(app.pkg)) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    _ui.update {
                        it.copy(
                            homeState = HomeState.Problem(
                                "The selected home app isn't installed yet. Install it from the " +
                                    "Play Store on your TV, then try again.",
                                false, HomeAction.RETRY
                            )
                        )
                    }
                    return@launch
                }
            }
            // Present — install it.
            runHome { handover, apk, sdk -> handover.install(apk, sdk) }
        }
    }

    /** True when [pkg] is installed on the TV. */
    private suspend fun isOnTv(pkg: String): Boolean =
        withShell { shell -> shell.isInstalled(pkg) } == true

    /** Stops waiting on the Play Store and re-enters the home step. */
    fun cancelPlayStore() {
        // Cancel first, so a poll still sleeping can't overwrite the state that enterHome sets.
        playStoreJob?.cancel()
        enterHome()
    }

}
