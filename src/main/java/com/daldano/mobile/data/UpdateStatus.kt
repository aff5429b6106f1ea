/*
 * States an update check can be in; only Available carries the found update's details.
 */
package com.daldano.mobile.data

sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Unconfigured : UpdateStatus
    data object Checking : UpdateStatus
    data object Current : UpdateStatus
    data class Available(val info: UpdateInfo) : UpdateStatus
    data object Failed : UpdateStatus
}
