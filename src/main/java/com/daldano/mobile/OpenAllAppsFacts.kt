package com.daldano.mobile

import com.daldano.core.ops.TvFacts
import com.daldano.core.ops.TvFactsReport
import com.daldano.core.ops.TvShell

/** The whole-box read behind the all-apps list, via TvFacts.read. */
fun openAllAppsFacts(): suspend (TvShell) -> TvFactsReport =
    { shell -> TvFacts.read(shell) }
