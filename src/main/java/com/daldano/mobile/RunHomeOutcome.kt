/*
 * Builds a LauncherHandover from the shell, log, chosen app and inputProfile() as its
 * sourceConfig, then passes it with the APK bytes and SDK level to the caller's step and returns
 * that step's outcome.
 */
package com.daldano.mobile

import com.daldano.core.lists.HomeApp
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.LauncherHandover
import com.daldano.core.ops.TvShell
import com.daldano.mobile.net.Backend

import kotlinx.coroutines.delay

/** Builds the launcher handover for the chosen app and runs the given step with it. */
internal suspend fun WizardViewModel.runHomeOutcome(
    shell: TvShell,
    dismiss: suspend (LauncherHandover, ByteArray, Int) -> HandoverOutcome,
    lg: ActionLog,
    chosenApp: HomeApp,
    apkBytes: ByteArray,
    sdk: Int,
    b: Backend,
): HandoverOutcome {
    // Its sleep waits the backend's saveWaitMs on each call.
    val handover = LauncherHandover(
        tv = shell, log = lg, sleep = { delay(b.saveWaitMs) },
        app = chosenApp, sourceConfig = inputProfile(),
    )
    return dismiss(handover, apkBytes, sdk)
}
