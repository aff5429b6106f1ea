package com.daldano.mobile

import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.LauncherHandover

/** Runs the launcher handover with an empty dock. */
fun installFromPlayStoreRun(): suspend (LauncherHandover, ByteArray, Int) -> HandoverOutcome =
    { handover, apk, apiLevel -> handover.run(apk, emptyList(), apiLevel) }
