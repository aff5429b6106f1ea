package com.daldano.mobile

/** The backup taken before a tidy. */
sealed interface BackupStatus {
    data object Running : BackupStatus
    data object Saved : BackupStatus
    data class Failed(val message: String) : BackupStatus
}
