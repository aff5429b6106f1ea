package com.daldano.core.flow

/**
 * The connect step's state machine: scanning, then for the picked TV
 * connecting, waiting for Allow, pairing with a code, and the ways it
 * can end. Events that don't apply leave the state as it is.
 */
object ConnectMachine {

    private const val FAILED = "连接失败，请重试。"
    private const val WRONG_CODE = "配对失败，请核对配对码后重试。"

    private val IPV4 = Regex("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")

    /** Dotted IPv4, each part 0..255. */
    fun isIp(text: String): Boolean =
        IPV4.matchEntire(text.trim())?.groupValues?.drop(1)?.all { it.toInt() in 0..255 } ?: false

    fun reduce(state: ConnectState, event: ConnectEvent): ConnectState = when (event) {
        // A rescan keeps the known hosts but forgets the last round's TVs.
        ConnectEvent.StartScan -> ConnectState.Scanning(knownHosts = (state as? ConnectState.Scanning)?.knownHosts.orEmpty())
        ConnectEvent.Back -> if (state is ConnectState.Scanning) state else ConnectState.Scanning()
        is ConnectEvent.Found -> if (state is ConnectState.Scanning) {
            state.copy(found = Dedup.add(state.found, event.tv, state.knownHosts))
        } else {
            state
        }
        ConnectEvent.ScanDone -> when {
            state !is ConnectState.Scanning -> state
            state.found.isEmpty() -> ConnectState.NothingFound
            else -> state.copy(done = true)
        }
        is ConnectEvent.Pick -> ConnectState.Connecting(event.tv)
        is ConnectEvent.TypedIp -> if (isIp(event.ip)) ConnectState.Connecting(FoundTv(host = event.ip.trim())) else state
        ConnectEvent.AwaitingAllow -> if (state is ConnectState.Connecting) ConnectState.PressAllow(state.tv) else state
        ConnectEvent.AllowRetryAvailable -> if (state is ConnectState.PressAllow) state.copy(canRetry = true) else state
        is ConnectEvent.SubmitCode -> if (state is ConnectState.Pairing && !state.busy) {
            // The typed port reaches the TV here, since pairing takes only the TV and the code.
            ConnectState.Pairing(state.tv.copy(pairPort = event.port ?: state.tv.pairPort), busy = true)
        } else {
            state
        }
        is ConnectEvent.Result -> result(state, event)
        ConnectEvent.Retry -> when (state) {
            is ConnectState.PressAllow -> if (state.canRetry) ConnectState.Connecting(state.tv) else state
            is ConnectState.TurnOnDebugging -> ConnectState.Connecting(state.tv)
            is ConnectState.Unreachable -> ConnectState.Connecting(state.tv)
            is ConnectState.Denied -> ConnectState.Connecting(state.tv)
            is ConnectState.Failed -> ConnectState.Connecting(state.tv)
            else -> state
        }
    }

    private fun result(state: ConnectState, event: ConnectEvent.Result): ConnectState {
        val tv = when (state) {
            is ConnectState.Connecting -> state.tv
            is ConnectState.PressAllow -> state.tv
            is ConnectState.Pairing -> if (state.busy) state.tv else return state
            // A result for an attempt that was left behind.
            else -> return state
        }
        // A pairing that fails stays on the code screen with the reason.
        if (state is ConnectState.Pairing && event.attempt != Attempt.CONNECTED && event.attempt != Attempt.UNREACHABLE) {
            return ConnectState.Pairing(tv, busy = false, error = event.message ?: WRONG_CODE)
        }
        return when (event.attempt) {
            Attempt.CONNECTED -> ConnectState.Connected(tv)
            Attempt.DENIED -> ConnectState.Denied(tv)
            Attempt.UNREACHABLE -> ConnectState.Unreachable(tv)
            Attempt.DEBUGGING_OFF -> ConnectState.TurnOnDebugging(tv)
            Attempt.NEEDS_PAIRING -> ConnectState.Pairing(tv)
            Attempt.FAILED -> ConnectState.Failed(tv, event.message ?: FAILED)
        }
    }
}
