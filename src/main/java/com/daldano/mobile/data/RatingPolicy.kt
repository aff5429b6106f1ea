package com.daldano.mobile.data

object RatingPolicy {
    const val MAX_ASKS = 2
    /**
     * 30 days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms.
     */
    const val GAP_MS = 30L * 24 * 60 * 60 * 1000

    /** Спрашивать только в удачный момент, когда не занято, пока не done,
     *  меньше MAX_ASKS раз и не раньше чем через GAP_MS после прошлого запроса. */
    fun shouldAsk(state: RatingState, now: Long,
                  goodMoment: Boolean, busy: Boolean): Boolean =
        goodMoment && !busy && !state.done && state.asks < MAX_ASKS &&
            (state.asks == 0 || now - state.lastAskAt >= GAP_MS)
}
