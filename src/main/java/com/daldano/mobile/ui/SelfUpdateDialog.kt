/*
 * Shows an update dialog driven by the updater's install-status flow. It hides while idle, offers
 * Install or Retry depending on the state, and sends both outside dismissal and the Dismiss button
 * to cancel.
 */
package com.daldano.mobile.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.daldano.mobile.data.InstallStatus
import com.daldano.mobile.data.SelfUpdate

@Composable
fun SelfUpdateDialog(updater: SelfUpdate, install: () -> Unit) {
    // Collection is lifecycle-aware, so updates pause while the screen is below STARTED, and each
    // new status recomposes the dialog.
    val status by updater.status.collectAsStateWithLifecycle()
    // Returning early emits no dialog at all for Idle.
    if (status == InstallStatus.Idle) return
    AlertDialog(
        onDismissRequest = updater::cancel,
        confirmButton = {
            if (status is InstallStatus.Ready || status == InstallStatus.PermissionRequired || status == InstallStatus.InstallerOpened) {
                // One button covers Ready, PermissionRequired and InstallerOpened, so install can
                // be tapped repeatedly and must tolerate reruns.
                TextButton(onClick = install) { AppText("Install update") }
            } else if (status == InstallStatus.Failed) {
                // Downloading and Verifying get no confirm button; only Failed offers Retry.
                TextButton(onClick = updater::retry) { AppText("Retry") }
            }
        },
        dismissButton = { TextButton(onClick = updater::cancel) { AppText("Dismiss") } },
        title = { AppText("Update available") },
        text = {
            AppText(
                when (val current = status) {
                    is InstallStatus.Downloading -> "Downloading update: ${current.percent}%"
                    // Idle never reaches this branch, so the else message covers Failed and any
                    // other unlisted status.
                    InstallStatus.Verifying -> "Verifying update…"
                    is InstallStatus.Ready -> "Update verified. Android will ask you to confirm installation."
                    InstallStatus.PermissionRequired -> "Allow installs from this app in Android settings, then return and tap Install update."
                    InstallStatus.InstallerOpened -> "Complete installation in Android. If you cancelled, you can try installing again."
                    else -> "Update download or verification failed. Check your connection and try again."
                }
            )
        },
    )
}
