package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.AdBlockProvider
import com.daldano.core.ops.DnsState
import com.daldano.core.ops.PrivateDns
import com.daldano.core.ops.TvConnectionLost
import com.daldano.core.ops.TvFacts
import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardViewModel : ViewModel() {

    private var log: ActionLog? = null
    private var shell: TvShell? = null
    private val trace = Trace()
    private val _ui = MutableStateFlow(UiState())

    /**
     * Turns ad blocking on or off through [block], then reports where the TV's DNS ended up.
     */
    private fun changeAds(block: suspend PrivateDns.() -> Pair<DnsState, AdBlockProvider?>) {
        // Without a log, nothing happens and the card never shows working.
        val lg = log ?: return
        _ui.update { it.copy(ads = it.ads.copy(working = true, pending = null, finished = null)) }
        viewModelScope.launch {
            val outcome = withShell { sh -> PrivateDns(sh, lg).block() }
            trace.line("ads: $outcome")
            // A null outcome means the TV didn't answer; it turns into a null DNS state.
            val (dns, provider) = outcome ?: (null to null)
            val result = when {
                dns == null -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on, then try again.", canOpenApp = false,
                )
                // The endpoint never moved.
                provider != null && dns.provider != provider -> RestoreUi.Finished(
                    "This TV didn't accept the change, so it was left as it was.",
                    canOpenApp = false,
                )
                // A non-null provider means blocking was requested and the TV now reports that
                // same provider.
                provider != null -> RestoreUi.Finished(
                    "Ad blocking is on. Open an app to see the difference.", canOpenApp = true,
                )
                else -> RestoreUi.Finished(
                    "Ad blocking is off. Your TV's DNS is back as it was.", canOpenApp = true,
                )
            }
            _ui.update {
                it.copy(ads = it.ads.copy(
                    // Keep the last known DNS state when the TV didn't answer.
                    dns = dns ?: it.ads.dns, working = false, finished = result,
                ))
            }
        }
    }

    /**
     * Opens the space card and reads what the TV holds.
     */
    private fun enterSpace() {
        // Resetting during a clear would wipe the progress and let a second read race the clear.
        if (_ui.value.space.clearing) return
        // Reset the space card before reading it.
        _ui.update { it.copy(space = SpaceState()) }
        viewModelScope.launch { readSpace(null) }
    }

    /**
     * Reads the storage facts from the TV and shows them with the apps holding the most cache.
     */
    private suspend fun readSpace(outcome: RestoreUi.Finished?, freed: Boolean = false) {
        val report = withShell { sh -> TvFacts.read(sh) }
        // After a finished clear the cache list is shown empty.
        val cache = if (freed) emptyList()
            else report?.apps.orEmpty()
                .mapNotNull { (pkg, facts) -> if (facts.cacheMb > 0) pkg to facts.cacheMb else null }
                .sortedByDescending { it.second }
                .take(6)
        // Load the icons for the listed packages.
        fetchIcons(cache.map { it.first })
        val storage = report?.storage
        // After a finished clear, no cached space is left to show.
        val adjusted = if (freed && storage != null) {
            storage.copy(cachedMb = 0)
        } else storage
        // A passed outcome always wins, even if this read also got no answer.
        val finished = outcome ?: if (report == null) RestoreUi.Finished(
            "The TV stopped answering. Check it's on, then try again.", canOpenApp = false,
        ) else null
        _ui.update {
            it.copy(space = SpaceState(
                loading = false,
                storage = adjusted,
                cacheHoggers = cache,
                markStale = !freed,
                finished = finished,
            ))
        }
    }

    /**
     * Frees the app caches on the TV, showing progress while it runs and the outcome afterwards.
     */
    fun clearCaches() {
        // Only one clear runs at a time. enterSpace checks the same flag so the card isn't reset
        // while a clear is in progress.
        if (_ui.value.space.clearing) return
        _ui.update { it.copy(space = it.space.copy(clearing = true, freeProgressMb = 0, finished = null)) }
        // Taken once, before any progress arrives. If storage was never read, this is null and
        // progress leaves the shown storage unchanged. With 500 MB free before and a tick of 200,
        // the card shows 700 MB free.
        val before = _ui.value.space.storage?.freeMb
        // Progress adds the freed space to the free space measured before the clear started.
        val tick: (Int) -> Unit = { mb ->
            _ui.update { state ->
                val space = state.space
                state.copy(space = space.copy(
                    storage = space.storage?.let { s ->
                        before?.let { s.copy(freeMb = it + mb) } ?: s
                    },
                    freeProgressMb = mb,
                ))
            }
        }
        viewModelScope.launch {
            // Reconnect first when there is no shell.
            var live = shell
            // Only one reconnect is tried. If it fails, the result stays null and the TV is
            // reported as not answering.
            if (live == null && reconnect()) live = shell
            val result = live?.let { running ->
                try {
                    TvFacts.freeCaches(LockedShell(running), tick)
                } catch (_: TvConnectionLost) {
                    // The TV dropped mid-clear, so there is no result to report.
                    null
                }
            }
            trace.line("free up space: $result")
            val finished = when {
                result == null -> RestoreUi.Finished(
                    "The TV stopped answering. Android may still be clearing in the background; check again in a minute.",
                    canOpenApp = false,
                )
                !result.finished -> RestoreUi.Finished(
                    "Still clearing in the background. Freed ${result.freedMb} MB so far.",
                    canOpenApp = true,
                )
                result.freedMb > 0 -> RestoreUi.Finished(
                    "Freed ${mbText(result.freedMb)} on your TV.",
                    canOpenApp = true,
                )
                else -> RestoreUi.Finished(
                    "Caches are already clear. Nothing more to free right now.",
                    canOpenApp = true,
                )
            }
            // Only a completed clear empties the cache list and zeroes cached space. A partial or
            // failed clear re-reads everything and keeps it marked stale.
            readSpace(finished, freed = result?.finished == true)
        }
    }

    /**
     * Sizes of 1024 MB and up show in GB with one decimal, so 1536 becomes "1.5 GB" and 800 stays
     * "800 MB". The decimal separator follows the device's default locale.
     */
    private fun mbText(mb: Int): String = if (mb >= 1024) "%.1f GB".format(mb / 1024.0) else "$mb MB"
}
