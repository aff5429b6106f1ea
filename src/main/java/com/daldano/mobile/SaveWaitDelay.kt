package com.daldano.mobile

import com.daldano.mobile.net.Backend

import kotlinx.coroutines.delay

/** Waits for the backend's save delay; the value passed in is ignored. */
internal class SaveWaitDelay(private val backend: Backend) : suspend (Long) -> Unit {
    /**
     * saveWaitMs is read on every call, so each wait uses the backend's current value.
     */
    override suspend fun invoke(@Suppress("UNUSED_PARAMETER") ms: Long) = delay(backend.saveWaitMs)
}
