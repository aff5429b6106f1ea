/*
 * Collects the check's inputs from the view model's snapshot, UI state, list and store, then hands
 * them to a TvCheck built on the given shell and log.
 */
package com.daldano.mobile

import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.CheckReport
import com.daldano.core.ops.TvCheck
import com.daldano.core.ops.TvShell

/** Checks the TV against the list, the latest backup and the protected apps. */
internal suspend fun WizardViewModel.runCheckReport(
    shell: TvShell,
    lg: ActionLog,
): CheckReport {
    val snap = snapshot
    val ui = _ui.value
    val serial = ui.tv?.serial
    val knownAbsent = list?.entries?.map { it.pkg }.orEmpty() + list?.optional?.map { it.pkg }.orEmpty()
    // Stays null when no TV is selected or the store has no backup for its serial, so the check
    // then gets null rather than an empty set.
    val backup = serial?.let { store.latestBackup(it)?.packages?.toSet() }
    val check = TvCheck(shell, lg)
    return check.run(
        knownAbsent = knownAbsent,
        backupPackages = backup,
        liveProtected = snap?.liveProtected.orEmpty(),
        listKeep = list?.keep.orEmpty(),
    )
}
