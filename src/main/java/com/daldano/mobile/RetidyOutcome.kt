package com.daldano.mobile

import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.CheckReport
import com.daldano.core.ops.DebloatOutcome
import com.daldano.core.ops.Debloater
import com.daldano.core.ops.TvReader
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.core.ops.removedByUs

import kotlinx.coroutines.delay

/**
 * Backs up the TV, then tidies the packages the check reported.
 */
internal suspend fun WizardViewModel.retidyOutcome(
    shell: TvShell,
    snap: TvSnapshot,
    lg: ActionLog,
    report: CheckReport,
): DebloatOutcome {
    // Taken and saved before the Debloater is built, so the backup exists before any package is
    // changed.
    val backup = TvReader.backup(shell, snap, System.currentTimeMillis())
    store.saveBackup(backup)
    // Packages the log shows were removed by this app.
    val ours = removedByUs(lg.records())
    // Waits between steps use the backend's saveWaitMs; with no backend the wait is zero.
    val debloater = Debloater(shell, lg, waitForSave = { delay(backend?.saveWaitMs ?: 0) })
    return debloater.run(
        toTidy = report.toTidy,
        liveProtected = snap.liveProtected,
        listKeep = list?.keep.orEmpty(),
        // Reported packages that were removed by this app earlier.
        disarmed = report.toTidy.filter { it in ours }.toSet(),
    )
}
