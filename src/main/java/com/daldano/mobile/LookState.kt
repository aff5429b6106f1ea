package com.daldano.mobile

/** Where the look of the TV stands. */
data class LookState(
    /** The look being set up right now. */
    val applying: String? = null,
    /** The look currently in place. */
    val current: String? = null,
    val message: RestoreUi.Finished? = null,
)
