package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.Group
import com.daldano.core.lists.Grouping
import com.daldano.core.lists.Launchers
import com.daldano.core.lists.ListCatalog
import com.daldano.core.lists.ModelMatcher
import com.daldano.core.lists.Protected
import com.daldano.core.ops.TvConnectionLost
import com.daldano.core.ops.TvReader
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel(
    private val store: Store,
    private val trace: Trace,
    private val lists: () -> ListCatalog,
    private val iconFromApk: ((String, ByteArray) -> String)?,
) : ViewModel() {
    private var iconJob: Job? = null

    private val _ui = MutableStateFlow(UiState())
    private val tvLock = Mutex()

    private var shell: TvShell? = null
    private var snapshot: TvSnapshot? = null
    private var list: DebloatList? = null

    /** Saves a backup of the TV's current state, then matches a list and fills the review screen. */
    private fun prepareReview(snap: TvSnapshot) {
        viewModelScope.launch {
            // Starting a new review resets the whole review state, dropping any earlier selection.
            _ui.update { it.copy(review = ReviewState(status = BackupStatus.Running)) }
            val shell = this@WizardViewModel.shell ?: return@launch
            try {
                // The backup reads through the shared shell, so it holds tvLock to keep other TV
                // commands from interleaving with it.
                val backup = tvLock.withLock {
                    TvReader.backup(shell, snap, System.currentTimeMillis())
                }
                store.saveBackup(backup)
                trace.line("backup saved: ${backup.packages.size} packages, ${backup.disabled.size} already off")
            } catch (e: Exception) {
                // Rethrown so a cancelled scope stops the coroutine instead of being reported as a
                // failed backup.
                if (e is CancellationException) {
                    throw e
                }
                trace.line("backup failed: $e")
                _ui.update { s ->
                    s.copy(
                        review = s.review.copy(
                            status = BackupStatus.Failed(
                                if (e is TvConnectionLost) {
                                    "The TV stopped answering while saving the backup."
                                } else {
                                    "The backup couldn't be saved."
                                }
                            )
                        )
                    )
                }
                // Without a saved backup the review stops here and no list is matched.
                return@launch
            }

            // Only the best match is used; list becomes null when nothing matches.
            val match = ModelMatcher.match(snap.info, lists().lists, installed = snap.installed).firstOrNull()
            list = match?.list
            if (match == null) {
                trace.line("no list for ${snap.info.displayName}")
                _ui.update { s -> s.copy(review = s.review.copy(status = BackupStatus.Saved, noList = true)) }
                return@launch
            }

            trace.line("list ${match.list.id} score ${match.score} overlap ${match.overlap}")
            // Packages already disabled are left out of the candidates.
            val candidates = Grouping.candidates(match.list, snap.installed - snap.disabled, snap.liveProtected)
            // Installed list apps that stay because they're protected or the home app.
            val listLabels = (match.list.entries + match.list.optional).asSequence()
                .filter { snap.installed.contains(it.pkg) }
                .filter {
                    Protected.isProtected(it.pkg, snap.liveProtected, match.list.keep) ||
                        Launchers.isHomeApp(it.pkg)
                }
                .map { AppLabels.label(it.pkg, it.note) }
                .distinct()
                .sorted()
                .toList()
            // A short list is topped up with candidates from the other lists.
            val more = if (candidates.size >= 5) {
                emptyList()
            } else {
                // Packages on the matched list are excluded so nothing is offered twice. With 4
                // candidates this runs; with 5 or more it is skipped.
                Grouping.moreCandidates(
                    lists().lists,
                    snap.installed - snap.disabled,
                    snap.liveProtected,
                    match.list.keep,
                    (match.list.entries + match.list.optional).map { it.pkg }.toSet(),
                )
            }
            if (more.isNotEmpty()) {
                trace.line("only ${candidates.size} on the list; ${more.size} more from other lists")
            }

            // Icons load on the IO dispatcher alongside the state update below.
            fetchIcons(candidates.map { it.pkg })
            _ui.update { s ->
                val tvModel = s.tv?.model?.takeIf { it.isNotBlank() }
                s.copy(
                    review = ReviewState(
                        status = BackupStatus.Saved,
                        title = match.list.title,
                        exact = match.exact,
                        candidates = candidates,
                        selected = candidates.filter { it.selected }.map { it.pkg }.toSet(),
                        listLabels = listLabels,
                        moreAvailable = more,
                        tvModel = tvModel,
                    ),
                    labels = s.labels + candidates.associate { it.pkg to it.label },
                )
            }
        }
    }

    /**
     * Does nothing until a snapshot exists.
     */
    fun retryBackup() {
        val snap = snapshot
        if (snap == null) {
            return
        }

        prepareReview(snap)
    }

    private fun fetchIcons(pkgs: List<String>) {
        // Without an icon source no icons are fetched.
        val fromApk = this.iconFromApk ?: return
        val pending = iconJob
        // Any earlier icon job is cancelled, so only one fetch runs at a time.
        pending?.cancel()
        iconJob = viewModelScope.launch(Dispatchers.IO) {
            fetchIconsJob(pkgs, fromApk)
        }
    }

    fun toggleApp(pkg: String) {
        _ui.update { s ->
            val selected = s.review.selected
            val next = if (pkg in selected) {
                selected - pkg
            } else {
                selected + pkg
            }
            s.copy(review = s.review.copy(selected = next))
        }
    }

    fun showMoreApps() {
        val more = _ui.value.review.moreAvailable
        if (more.isEmpty()) {
            return
        }

        trace.line("show more apps: ${more.size}")
        _ui.update { s ->
            s.copy(
                review = s.review.copy(moreShown = more),
                labels = s.labels + more.associate { it.pkg to it.label },
            )
        }

        fetchIcons(more.map { it.pkg })
    }

    /**
     * Only the matched list's candidates are affected, not apps shown through showMoreApps.
     */
    fun toggleGroup(group: Group, on: Boolean) {
        _ui.update { s ->
            val pkgs = s.review.candidates
                .filter { it.group == group }
                .map { it.pkg }
                .toSet()
            val selected = s.review.selected
            s.copy(
                review = s.review.copy(
                    selected = if (on) {
                        selected + pkgs
                    } else {
                        selected - pkgs
                    }
                )
            )
        }
    }

    fun startTidy() = startTidy(confirmed = false)

    fun confirmPermanent() = startTidy(confirmed = true)

    /**
     * Emptying permanentList closes the confirmation without starting the tidy.
     */
    fun cancelPermanent() = _ui.update { it.copy(review = it.review.copy(permanentList = emptyList())) }
}
