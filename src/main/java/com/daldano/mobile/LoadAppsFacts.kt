package com.daldano.mobile

import com.daldano.core.ops.TvFacts
import com.daldano.core.ops.TvFactsReport
import com.daldano.core.ops.TvShell

/** Reads the TV's facts report through TvFacts.read on the given shell. */
fun loadAppsFacts(): suspend (TvShell) -> TvFactsReport =
    { shell -> TvFacts.read(shell) }
