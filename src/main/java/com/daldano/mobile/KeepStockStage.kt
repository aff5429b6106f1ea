package com.daldano.mobile

import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.HomeStages

/** Runs the keep-stock home stage. */
fun keepStockStage(): suspend (HomeStages) -> HandoverOutcome =
    { stages -> stages.keepStock() }
