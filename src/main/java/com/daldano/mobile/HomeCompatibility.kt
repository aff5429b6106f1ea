package com.daldano.mobile

import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.HomeStages

// Runs the compatibility stages for the HOME handover.
private suspend fun homeCompatibility(stages: HomeStages, onEthernet: Boolean): HandoverOutcome =
    stages.compatibility(true, onEthernet)
