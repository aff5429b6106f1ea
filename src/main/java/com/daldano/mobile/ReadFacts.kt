package com.daldano.mobile

import com.daldano.core.ops.TvFacts
import com.daldano.core.ops.TvFactsReport
import com.daldano.core.ops.TvShell

/** Reads the TV's facts over this shell. */
suspend fun TvShell.readFacts(): TvFactsReport = TvFacts.read(this)
