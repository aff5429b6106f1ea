package com.daldano.mobile.data

object RatingPolicy {
    const val MAX_ASKS = 2
    /**
     * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    const val GAP_MS = 30L * 24 * 60 * 60 * 1000

    /** Asks only at a good moment, when not busy, until done,
     *  fewer than MAX_ASKS times and no sooner than GAP_MS after the last ask. */
    fun shouldAsk(state: RatingState, now: Long,
                  goodMoment: Boolean, busy: Boolean): Boolean =
        goodMoment && !busy && !state.done && state.asks < MAX_ASKS &&
            (state.asks == 0 || now - state.lastAskAt >= GAP_MS)
}
