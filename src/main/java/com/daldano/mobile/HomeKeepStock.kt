package com.daldano.mobile

import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.HomeStages

// Keeps the stock launcher.
private suspend fun homeKeepStock(stages: HomeStages): HandoverOutcome = stages.keepStock()
