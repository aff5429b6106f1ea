package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.Step
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.AllApps
import com.daldano.core.lists.Candidate
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.ListCatalog
import com.daldano.core.lists.Tier
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardViewModel(
    /** Supplies the list catalogue. */
    private val lists: () -> ListCatalog,

    private val trace: Trace,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    private var list: DebloatList? = null

    private var snapshot: TvSnapshot? = null

    /** In-flight icon fetch; cancelled when a tidy starts. */
    private var iconJob: Job? = null

    /**
     * Starts the tidy from the review step. Picked apps of the user's own tier need
     * [confirmed]; without it they are parked in the review state for confirmation.
     */
    private fun startTidy(confirmed: Boolean) {
        if (_ui.value.wizard.step != Step.REVIEW || _ui.value.wizard.busy) return
        val review = _ui.value.review
        // A tidy needs a saved backup and at least one selected app.
        if (review.backup != BackupStatus.Saved || review.selected.isEmpty()) return
        val rows = review.all?.rows.orEmpty()
        val yoursPicked = rows.filter { it.tier == Tier.YOURS && it.pkg in review.selected }.map { it.pkg }
        // Unconfirmed own-tier picks stop the tidy here, so nothing is cancelled or started until
        // a confirmed call.
        if (yoursPicked.isNotEmpty() && !confirmed) {
            _ui.update { it.copy(review = it.review.copy(pendingYours = yoursPicked)) }
            return
        }
        // The icon fetch is stopped before the tidy starts.
        iconJob?.cancel()
        val rowCandidates = rows.filter { !it.locked }
            .map { Candidate(it.pkg, it.label, it.note, it.group, it.selected, !it.selected) }
        // First occurrence of a package wins: list candidates, then extras, then all-apps rows.
        val order = (review.candidates + review.extra + rowCandidates)
            .distinctBy { it.pkg }
            .filter { it.pkg in review.selected }
        // Picks of the user's own tier are removed even when uninstall is off; only the rest of
        // the selection depends on the toggle.
        val remove = (if (review.uninstall) review.selected else emptySet()) + yoursPicked
        val allowKept = rows.filter { it.keptByList && it.pkg in review.selected }.map { it.pkg }.toSet()
        trace.line("tidy: ${order.size} apps, uninstall ${remove.size}, kept-by-list picked ${allowKept.size}")
        // Clearing pending picks dismisses any confirmation prompt; the previous done screen is
        // hidden for the new run.
        _ui.update {
            it.copy(
                review = it.review.copy(pendingYours = emptyList()),
                tidy = TidyState(order),
                done = it.done.copy(shown = false),
            )
        }
        wizard(WizardEvent.StartTidy)
        viewModelScope.launch {
            runTidy(order.map { it.pkg }, remove, allowKept)
        }
    }

    /**
     * Opens the all-apps overlay: builds its rows from the snapshot, the list catalogue
     * and the device's facts report, then fetches icons.
     */
    fun openAllApps() {
        val snapshot = snapshot ?: return
        if (_ui.value.review.all != null) return
        // The empty overlay state is set before the fetch so that a second call returns at the
        // check above instead of starting another build.
        _ui.update { it.copy(review = it.review.copy(all = AllAppsState())) }

        viewModelScope.launch {
            val report = withShell { it.openAllAppsFacts() }
            // With no facts report, no package counts as the user's own.
            val yours = report?.apps?.filterValues { it.yours }?.keys ?: emptySet()
            val rows = AllApps.build(list, lists().lists, snapshot.installed, snapshot.disabled, yours, snapshot.liveProtected,)
            trace.line("all apps: ${rows.size}, ${rows.groupingBy { it.group }.eachCount()}")


            _ui.update {
                val labelFill = rows.associate { it.pkg to it.label }
                // Only fill in if the overlay was not closed meanwhile.
                if (it.review.all != null) {
                    // In the label merge the existing labels win over the freshly built ones
                    // wherever a package appears in both.
                    it.copy(review = it.review.copy(all = AllAppsState(busy = false, rows = rows, facts = report?.apps.orEmpty())), labels = labelFill + it.labels)
                } else {
                    it
                }
            }
            // Locked rows get no icons.
            fetchIcons(rows.filter { !it.locked }.map { it.pkg })
        }
    }

    /** Close the all-apps overlay. */
    fun closeAllApps() {
        _ui.update { it.copy(review = it.review.copy(all = null)) }
    }

    /** Whether the tidy also uninstalls the selection. */
    fun setUninstall(on: Boolean) {
        _ui.update { it.copy(review = it.review.copy(uninstall = on)) }
    }

    /** Re-check the app list unless a load is running. */
    fun refreshApps() {
        val apps = _ui.value.apps
        // A non-null busy value means a load is still running.
        if (apps.busy != null) return
        loadApps(null)
    }

    /** Re-scan the device space unless a clear is running. */
    fun refreshSpace() {
        val space = _ui.value.space
        if (space.clearing) return
        enterSpace()
    }

    /** Re-scan ad apps unless a scan is running. */
    fun refreshAds() {
        if (_ui.value.ads.busy) return
        enterAds()
    }
}
