package com.daldano.core.flow

/** What discovery, the backend and the connect screens tell the connect machine. */
sealed interface ConnectEvent {
    data object StartScan : ConnectEvent
    data class Found(val tv: FoundTv) : ConnectEvent
    data object ScanDone : ConnectEvent
    data class Pick(val tv: FoundTv) : ConnectEvent
    data class TypedIp(val ip: String) : ConnectEvent
    /** The TV is showing its Allow prompt. */
    data object AwaitingAllow : ConnectEvent
    /** The Allow prompt has waited long enough for a retry to be offered. */
    data object AllowRetryAvailable : ConnectEvent
    data class Result(val attempt: Attempt, val message: String? = null) : ConnectEvent
    /** A pairing code, and the pairing port when the user typed one. */
    data class SubmitCode(val code: String, val port: Int? = null) : ConnectEvent
    data object Retry : ConnectEvent
    data object Back : ConnectEvent
}
