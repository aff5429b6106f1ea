package com.daldano.mobile.net

import com.daldano.core.flow.FoundTv
import com.daldano.core.ops.TvShell
import kotlinx.coroutines.flow.Flow

/**
 * How the phone reaches TVs: finding them, connecting and pairing, and
 * closing a connection. [AdbBackend] talks to real TVs, [DemoBackend] to a
 * simulated one.
 */
interface Backend {
    /** How long to let the TV persist a package-state change before reading it back. */
    val saveWaitMs: Long

    /** TVs as they are found on the network. */
    fun scan(): Flow<FoundTv>

    /** Connects; [onAwaitingAllow] is called while the TV shows its allow prompt. */
    suspend fun connect(tv: FoundTv, onAwaitingAllow: () -> Unit): Link

    /** Pairs with the code the TV shows, then connects. */
    suspend fun pair(tv: FoundTv, code: String): Link

    /** Whether the TV's debugging port answers. */
    suspend fun portOpen(host: String): Boolean

    /** Closes the connection behind [shell]; null and foreign shells are ignored. */
    fun close(shell: TvShell?) {}

    /** The TV named [name] at its new address, or null when it doesn't show up. */
    suspend fun rediscover(name: String?, previous: FoundTv): FoundTv? = null
}
