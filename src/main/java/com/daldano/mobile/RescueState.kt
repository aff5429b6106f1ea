package com.daldano.mobile

import com.daldano.mobile.data.KnownTv

/** Rescue mode for a saved TV. */
data class RescueState(
    val tv: KnownTv? = null,
    val attempts: Int = 0,
    /** True while the answering TV is being restored. */
    val restoring: Boolean = false,
    val result: RestoreUi.Finished? = null,
    val gaveUp: Boolean = false,
)
