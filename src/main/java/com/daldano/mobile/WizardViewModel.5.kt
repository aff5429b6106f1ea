package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.Attempt
import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.FoundTv
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.ListCatalog
import com.daldano.core.lists.ModelMatcher
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.Remote
import com.daldano.core.ops.TvReader
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

// Connection flow: starting a connect or pairing attempt, finishing a link to a TV,
// loading app labels for the matched list, and disconnecting.
class WizardViewModel(
    internal val store: Store,
    internal val trace: Trace,
    private val lists: () -> ListCatalog,
) : ViewModel() {
    private var allowTimer: Job? = null
    internal var backend: Backend? = null
    private var connectJob: Job? = null
    internal var found: FoundTv? = null
    private var iconJob: Job? = null
    internal var list: DebloatList? = null
    internal var log: ActionLog? = null
    private var remote: Remote? = null
    private var remoteAppsJob: Job? = null
    private var remoteShell: TvShell? = null
    private var scanJob: Job? = null
    private var screenJob: Job? = null
    internal var shell: TvShell? = null
    internal var snapshot: TvSnapshot? = null
    internal val _ui = MutableStateFlow(UiState())

    /** Serializes reads over the TV shell. */
    internal val tvLock = Mutex()
    /**
     * Insertion-ordered, so queued files keep the order they were picked.
     */
    private val queued = LinkedHashMap<Int, PickedFile>()
    private val retryable = mutableMapOf<Int, PickedFile>()

    private fun startConnect(tv: FoundTv) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val backend = backendFor(tv)
            val link = backend.connect(tv) { connect(ConnectEvent.AwaitingAllow) }
            // A newer connect, pair or disconnect may have cancelled this job while connect() was
            // suspended; stop before touching shared state.
            ensureActive()
            val shell = link.shell
            if (link.attempt == Attempt.CONNECTED && shell != null) {
                if (!onLinked(backend, tv, shell)) {
                    connect(
                        ConnectEvent.Result(
                            Attempt.FAILED,
                            "\u5df2\u8fde\u63a5\uff0c\u4f46\u672a\u80fd\u8bfb\u53d6\u7535\u89c6\u4fe1\u606f\uff0c\u8bf7\u91cd\u8bd5\u8fde\u63a5\u3002",
                        )
                    )
                    // Skip the final result below, which would otherwise report the link's
                    // CONNECTED attempt after the failure.
                    return@launch
                }
            }
            connect(ConnectEvent.Result(link.attempt, link.message))
        }
    }

    private fun startPair(tv: FoundTv, code: String) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val backend = backendFor(tv)
            val link = backend.pair(tv, code)
            // Same guard as in startConnect: a cancelled pairing must not install its shell.
            ensureActive()
            val shell = link.shell
            if (link.attempt == Attempt.CONNECTED && shell != null) {
                if (!onLinked(backend, tv, shell)) {
                    connect(
                        ConnectEvent.Result(
                            Attempt.FAILED,
                            "\u5df2\u8fde\u63a5\uff0c\u4f46\u672a\u80fd\u8bfb\u53d6\u7535\u89c6\u4fe1\u606f\uff0c\u8bf7\u91cd\u8bd5\u8fde\u63a5\u3002",
                        )
                    )
                    return@launch
                }
            }
            connect(ConnectEvent.Result(link.attempt, link.message))
        }
    }

    /** Reads the TV over [s] and makes it the current one; false if the read failed. */
    private suspend fun onLinked(b: Backend, tv: FoundTv, s: TvShell): Boolean {
        val snapshot = try {
            tvLock.withLock { TvReader.snapshot(s) }
        } catch (e: Exception) {
            // Cancellation must propagate so a superseded attempt stops quietly instead of being
            // traced and reported as a failed read.
            if (e is CancellationException) throw e
            trace.line("snapshot failed: $e")
            // The failed shell never becomes current, so close it here; the previous shell and
            // state stay as they were.
            b.close(s)
            return false
        }
        val old = shell
        // Identity check: relinking over the same shell keeps review, tidy and file state.
        if (old !== s) {
            // A new shell: drop everything tied to the previous one.
            backend?.close(old)
            remote?.close()
            remote = null
            remoteShell = null
            remoteAppsJob?.cancel()
            queued.clear()
            retryable.clear()
            iconJob?.cancel()
            _ui.update {
                it.copy(
                    reviewState = ReviewState(),
                    tidyState = TidyState(),
                    doneState = DoneState(),
                    labels = emptyMap(),
                    remoteState = RemoteState(),
                    filesState = FilesState(),
                    checkState = CheckState(),
                    spaceState = SpaceState(),
                    adsState = AdsState(),
                    appsState = AppsState(),
                    icons = emptyMap(),
                )
            }
        }
        backend = b
        shell = s
        found = tv
        // Cleared so a list matched for the previous TV never survives; loadLabels sets it again
        // only on a match.
        list = null
        this.snapshot = snapshot
        log = store.actionLog(snapshot.info.serial)
        val summary = TvSummary(
            tv.name ?: snapshot.info.displayName,
            tv.model ?: snapshot.info.displayName,
            tv.host,
            snapshot.info.serial,
            snapshot.info.sdk,
            snapshot.info.release,
        )
        store.remember(KnownTv(summary.serial, summary.title, summary.model, tv.host, System.currentTimeMillis()))
        store.markOnboarded()
        trace.line("tv ${snapshot.info.displayName} sdk ${snapshot.info.sdk} home ${snapshot.home}")
        screenJob?.cancel()
        _ui.update { it.copy(summary = summary, screen = null) }
        // Either field matching counts, ignoring case.
        val amazon = snapshot.info.manufacturer.equals("Amazon", ignoreCase = true) ||
            snapshot.info.brand.equals("Amazon", ignoreCase = true)
        // Labels are loaded before the Connected event so the next step can show them.
        loadLabels(snapshot)
        wizard(WizardEvent.Connected(amazon))
        return true
    }

    private fun loadLabels(snap: TvSnapshot) {
        val list = ModelMatcher.match(snap.info, lists().lists, installed = snap.installed)
            .firstOrNull()?.list ?: return
        this.list = list
        // For a package listed more than once, the last occurrence wins, so an optional entry's
        // label overrides a main entry's label.
        val labels = (list.entries + list.optional).associate { it.pkg to AppLabels.label(it.pkg, it.note) }
        // Merged, not replaced: existing labels stay and new ones win on the same package.
        _ui.update { it.copy(labels = it.labels + labels) }
    }

    private fun disconnect() {
        scanJob?.cancel()
        connectJob?.cancel()
        allowTimer?.cancel()
        // Closed while shell still holds the value; it is nulled just after.
        backend?.close(shell)
        shell = null
        snapshot = null
        remote?.close()
        remote = null
        remoteShell = null
        remoteAppsJob?.cancel()
        // Only these settings-like fields survive; every other field returns to its UiState
        // default.
        _ui.update {
            UiState(
                languageCode = it.languageCode,
                settingsUpdate = it.settingsUpdate,
                wizard = it.wizard,
                update = it.update,
                savedTvs = it.savedTvs,
                online = it.online,
            )
        }
        probeSaved()
    }
}
