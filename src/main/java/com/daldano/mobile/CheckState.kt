package com.daldano.mobile

import com.daldano.core.ops.CheckReport

/** The checkup. */
data class CheckState(
    val running: Boolean = false,
    val report: CheckReport? = null,
    val message: RestoreUi.Finished? = null,
    val retidying: Boolean = false,
    /** What the reboot test is waiting for, or null when none runs. */
    val rebooting: String? = null,
)
