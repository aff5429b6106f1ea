package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.Attempt
import com.daldano.core.flow.FoundTv
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.RemoteBar
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.Remote
import com.daldano.core.ops.RemoteKey
import com.daldano.core.ops.TextInput
import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import kotlinx.coroutines.delay
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class WizardViewModel : ViewModel() {
    private val _ui = MutableStateFlow(UiState())

    private var backend: Backend? = null
    private var shell: TvShell? = null
    private var found: FoundTv? = null
    private var log: ActionLog? = null
    private var list: DebloatList? = null
    private val trace = Trace
    private val store = Store
    private var remote: Remote? = null
    private var remoteAppsJob: Job? = null
    private var remoteShell: TvShell? = null

    private companion object

    private suspend fun reconnect(): Boolean {
        val b = backend ?: return false
        var target = found ?: return false
        // Drop the old shell first so nothing else uses a dead link while the retries run.
        backend?.close(shell); shell = null
        trace.line("reconnecting to ${target.host}")
        // Up to 8 tries with 3 s between them: at least 24 s of waiting, plus connect time and up
        // to 6 s of lookup, before giving up.
        repeat(8) { i ->
            val link = b.connect(target) {}
            if (link.attempt == Attempt.CONNECTED && link.shell != null) {
                shell = link.shell; trace.line("reconnected after ${i + 1} tries"); return true
            }
            // The TV may have changed its address: on the fourth try, look it up again by name.
            if (i == 3 && target.name != null) {
                val name = target.name
                // The lookup is capped at 6 s so it cannot stall the retry loop. On timeout or no
                // match, the old host is kept.
                val moved = withTimeoutOrNull(6_000) {
                    b.rediscover(name, target)
                }
                if (moved != null) {
                    target = target.copy(host = moved.host)
                    // Saved so later reconnects start from the new host.
                    found = target
                    trace.line("tv moved to ${target.host}")
                }
            }
            delay(3000)
        }
        trace.line("reconnect gave up"); return false
    }

    private fun enterHub() {
        _ui.update {
            it.copy(
                done = it.done.copy(records = log?.records() ?: emptyList()),
                remote = RemoteState(it.remote.apps, it.remote.pinned)
            )
        }
        _ui.update { s -> s.copy(savedTvs = runCatching { store.knownTvs() }.getOrDefault(s.savedTvs).sortedByDescending { it.lastUsed }) }
    }

    private fun remoteFor(s: TvShell): Remote {
        // Compared by identity: a new shell, even to the same TV, gets a fresh Remote, and the old
        // one is closed first.
        if (remoteShell !== s) {
            remote?.close()
            remote = Remote(s)
            remoteShell = s
        }
        return remote!!
    }

    private fun enterRemote() {
        // A loaded list is reused. A failed load leaves it empty, so the next visit tries again.
        if (_ui.value.remote.apps.isNotEmpty()) return
        // Stops an earlier load from overwriting this one's results.
        remoteAppsJob?.cancel()
        _ui.update { it.copy(remote = it.remote.copy(loading = true)) }
        remoteAppsJob = viewModelScope.launch {
            val raw = withRemote { remoteApps() } ?: emptyList()
            val builtIn = _ui.value.labels
            val apps = raw.map { RemoteApp(it.pkg, it.component, builtIn[it.pkg] ?: AppLabels.label(it.pkg)) }
                .sortedBy { it.label }
            // Null when no TV serial is known or the store read fails.
            val pinned = _ui.value.tv?.serial?.let { runCatching { store.pinnedApps(it) }.getOrNull() }
            _ui.update { it.copy(remote = it.remote.copy(apps = apps, pinned = pinned, loading = false)) }
            fetchIcons(apps.map { it.pkg })
        }
    }

    fun press(key: RemoteKey) {
        viewModelScope.launch { withRemote { pressKey(key) } }
    }

    fun type(text: String) {
        if (TextInput.unsupported(text)) {
            _ui.update {
                it.copy(remote = it.remote.copy(
                    error = "Some characters (like emoji or accents) can't be typed on the TV and were left out."))
            }
        }
        viewModelScope.launch { withRemote { typeText(text) } }
    }

    private fun setPinned(list: List<String>) {
        _ui.update { it.copy(remote = it.remote.copy(pinned = list)) }
        // UI state changes even if saving fails.
        _ui.value.tv?.serial?.let { runCatching { store.savePinned(it, list) } }
    }

    fun togglePin(pkg: String) {
        val cur = _ui.value.remote
        val order = cur.apps.map { it.pkg }
        setPinned(RemoteBar.toggle(order, cur.pinned, pkg))
    }
}
