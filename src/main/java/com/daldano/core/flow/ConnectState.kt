package com.daldano.core.flow

/** The connect step: finding TVs, then one TV's way to a connection. */
sealed interface ConnectState {
    data class Scanning(
        val found: List<FoundTv> = emptyList(),
        /** Hosts of TVs this phone has connected before; they keep the first places. */
        val knownHosts: Set<String> = emptySet(),
        /** The discovery window has closed. */
        val done: Boolean = false,
    ) : ConnectState

    data object NothingFound : ConnectState
    data class Connecting(val tv: FoundTv) : ConnectState
    data class PressAllow(val tv: FoundTv, val canRetry: Boolean = false) : ConnectState
    data class Pairing(val tv: FoundTv, val busy: Boolean = false, val error: String? = null) : ConnectState
    data class Connected(val tv: FoundTv) : ConnectState
    data class TurnOnDebugging(val tv: FoundTv) : ConnectState
    data class Unreachable(val tv: FoundTv) : ConnectState
    data class Denied(val tv: FoundTv) : ConnectState
    data class Failed(val tv: FoundTv, val message: String) : ConnectState
}
