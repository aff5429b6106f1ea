/*
 * Sealed set of update-install states that a when-expression can match exhaustively; only
 * Downloading and Ready carry data.
 */
package com.daldano.mobile.data

import java.io.File

sealed interface InstallStatus {
    data object Idle : InstallStatus
    data class Downloading(val percent: Int) : InstallStatus
    data object Verifying : InstallStatus
    data class Ready(val info: UpdateInfo, val file: File) : InstallStatus
    data object InstallerOpened : InstallStatus
    data object PermissionRequired : InstallStatus
    data object Failed : InstallStatus
}
