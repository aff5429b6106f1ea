package com.daldano.mobile.ui.screens

import androidx.compose.runtime.Composable
import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.ConnectState
import com.daldano.mobile.TvSummary

/**
 * Top-level router for the connection flow: scanning and nothing-found states
 * show [DiscoveryScreen], every other state shows [ConnectionFlowScreen].
 */
@Composable
fun ConnectScreen(
    state: ConnectState,
    onEvent: (ConnectEvent) -> Unit,
    onShareLogs: () -> Unit,
    currentTv: TvSummary? = null,
    onNavigate: (Int) -> Unit = {},
    onBack: () -> Unit = {},
) {
    // Only Scanning and NothingFound reach DiscoveryScreen; every other state goes to
    // ConnectionFlowScreen. currentTv is passed only to DiscoveryScreen, and onShareLogs only to
    // ConnectionFlowScreen.
    when (state) {
        is ConnectState.Scanning, is ConnectState.NothingFound ->
            DiscoveryScreen(state, currentTv, onEvent, onNavigate, onBack)
        else -> ConnectionFlowScreen(state, onEvent, onShareLogs, onNavigate, onBack)
    }
}
