package com.daldano.mobile

import com.daldano.core.ops.ActionRecord

/** The done page. */
data class DoneState(
    val records: List<ActionRecord> = emptyList(),
    val restore: RestoreUi = RestoreUi.Idle,
    /** Apps being turned back on one at a time. */
    val turningOn: Set<String> = emptySet(),
    val freedMb: Int? = null,
    /** True when the tidy ended with the new home screen installed. */
    val newHome: Boolean = false,
    /** True when the TV's home screen is one DaldaNo hasn't tested. */
    val homeUntested: Boolean = false,
    val debugging: DebugCheck = DebugCheck.UNKNOWN,
    /** The result of the last single-app turn-on. */
    val turnOnNote: RestoreUi.Finished? = null,
    val shown: Boolean = false,
)
