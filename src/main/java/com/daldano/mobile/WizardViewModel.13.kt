package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.lists.AllApps
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.ListCatalog
import com.daldano.core.lists.Tier
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.AdBlockProvider
import com.daldano.core.ops.DebloatOutcome
import com.daldano.core.ops.TvSnapshot
import com.daldano.core.ops.isOff
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WizardViewModel(
    private val trace: Trace,
    /** The list catalogue, read on each use. */
    private val lists: () -> ListCatalog,
) : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    private var log: ActionLog? = null
    private var snapshot: TvSnapshot? = null
    private var list: DebloatList? = null

    // --- All apps -------------------------------------------------------------

    /** Re-reads the TV's packages and facts and rebuilds the All apps rows. */
    private fun loadApps(message: RestoreUi.Finished?) {
        // Without a snapshot there is no TV to read, so the state is left untouched.
        if (snapshot == null) return
        _ui.update { it.copy(apps = AppsState(message = message)) }
        viewModelScope.launch {
            val fresh = withShell { readFresh() }
            if (fresh == null) {
                _ui.update {
                    it.copy(apps = AppsState(loading = false,
                        message = RestoreUi.Finished(
                            "暂未读到电视应用，请检查电视连接后重新读取。", success = false)))
                }
                return@launch
            }
            // The snapshot is only replaced after a successful read, so a failed read keeps the
            // old one.
            snapshot = fresh
            val facts = withShell { readFacts() }
            // If the facts can't be read, no app counts as the user's own.
            val yours = facts?.apps?.filterValues { it.yours }?.keys ?: emptySet()
            val built = AllApps.build(
                manifest = list,
                rules = lists().lists,
                installed = fresh.installed,
                disabledNow = fresh.disabled,
                yours = yours,
                liveProtected = fresh.liveProtected,
            )
            _ui.update { ui ->
                ui.copy(
                    // Add the new rows' labels; labels already known are kept.
                    labels = built.associate { it.pkg to it.label } + ui.labels,
                    apps = AppsState(
                        loading = false,
                        rows = built,
                        permissions = facts?.apps ?: emptyMap(),
                        message = message,
                    ),
                )
            }
            fetchIcons(built.filter { !it.locked }.map { it.pkg })
        }
    }

    /** Opens the detail view for `pkg`. */
    fun openApp(pkg: String) {
        _ui.update { it.copy(apps = it.apps.copy(openPkg = pkg)) }
    }

    /** Closes the open app detail view. */
    fun closeApp() {
        _ui.update { it.copy(apps = it.apps.copy(openPkg = null)) }
    }

    /** Turns an app off, or uninstalls it when [uninstall] is set or it's the user's own app. */
    fun changeApp(pkg: String, uninstall: Boolean) {
        val snap = snapshot ?: return
        val lg = log ?: return
        val row = _ui.value.apps.rows.firstOrNull { it.pkg == pkg } ?: return
        // Only one change runs at a time, and locked rows are never changed.
        if (row.locked || _ui.value.apps.busy != null) return
        // A YOURS row always uninstalls.
        val doUninstall = uninstall || row.tier == Tier.YOURS
        // A row kept by the list is allowed explicitly for this change.
        val allowKept = if (row.keptByList) setOf(pkg) else emptySet()
        // Busy is set before the launch so that a second tap is turned away by the check above.
        _ui.update { it.copy(apps = it.apps.copy(openPkg = null, busy = pkg, message = null)) }
        viewModelScope.launch {
            val outcome = withShell { changeOutcome(snap, lg, pkg, allowKept, doUninstall) }
            trace.line("app $pkg uninstall=$doUninstall: $outcome")
            // The label is read after the change so that a label learned meanwhile wins over the
            // row's.
            val name = _ui.value.labels[pkg] ?: row.label
            // Only the first result is looked at. Any other outcome, or an empty result list, ends
            // in the "wouldn't turn off" message.
            val r = (outcome as? DebloatOutcome.Finished)?.results?.firstOrNull()
            val off = r != null && isOff(r)
            // The YOURS case must come before the general uninstall case, or it would get the
            // Restore wording.
            val message = when {
                outcome == null -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then try again.", false)
                off && doUninstall && row.tier == Tier.YOURS ->
                    RestoreUi.Finished("$name is uninstalled.", true)
                off && doUninstall ->
                    RestoreUi.Finished("$name is uninstalled for this TV. Restore brings it back.", true)
                off ->
                    RestoreUi.Finished("$name is off. Turn it back on from Restore or the clean-up summary.", true)
                else ->
                    RestoreUi.Finished("$name wouldn't turn off, so it was left as it was.", false)
            }
            // Reloading rebuilds the rows from the TV, so the result shows the TV's real state.
            loadApps(message)
        }
    }

    // --- Ad-blocking -----------------------------------------------------------

    /** Private DNS needs Android 9+ (API 28); an unknown SDK is tried anyway. */
    private fun enterAds() {
        if (_ui.value.ads.busy) return
        // A null or zero SDK falls outside 1..27, so an unknown version goes on to read the DNS.
        if (_ui.value.tv?.sdk in 1..27) {
            _ui.update { it.copy(ads = AdsState(loading = false, supported = false)) }
            return
        }
        // Reset, then read the TV's DNS.
        _ui.update { it.copy(ads = AdsState()) }
        viewModelScope.launch {
            val lg = log
            // With no log, the read is skipped and reported as the TV not answering.
            val dns = if (lg == null) null else withShell { readDns(lg) }
            trace.line("ads: read $dns")
            _ui.update {
                it.copy(ads = AdsState(
                    loading = false, dns = dns,
                    message = if (dns == null)
                        RestoreUi.Finished(
                            "The TV stopped answering. Check it's on, then try again.", false)
                    else null,
                ))
            }
        }
    }

    /** Select + block. Setting your own DNS while someone else's is set needs [confirmed]. */
    fun blockAds(provider: AdBlockProvider, confirmed: Boolean = false) {
        val s = _ui.value.ads
        if (s.busy || s.loading || !s.supported || s.dns == null) return
        // The pending provider is what marks the confirmation as open. blockAds then has to be
        // called again with confirmed set.
        if (s.dns?.someoneElses == true && !confirmed) {
            // The UI asks for confirmation while this provider is pending.
            _ui.update { it.copy(ads = it.ads.copy(provider = provider)) }
            return
        }
        changeAds { it.block(provider) }
    }

    /** Dismisses the replace-DNS confirmation without applying it. */
    fun cancelReplaceDns() {
        _ui.update { it.copy(ads = it.ads.copy(provider = null)) }
    }

    /** Removes the ad-blocking DNS. */
    fun unblockAds() {
        val s = _ui.value.ads
        if (s.busy || s.loading || s.dns == null) return
        changeAds { it.unblock() }
    }
}
