package com.daldano.mobile

import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.LauncherHandover

/** Runs the launcher handover with the given dock. */
fun installHomeRun(dock: List<String>): suspend (LauncherHandover, ByteArray, Int) -> HandoverOutcome =
    { handover, apk, apiLevel -> handover.run(apk, dock, apiLevel) }
