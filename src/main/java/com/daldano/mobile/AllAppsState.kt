package com.daldano.mobile

import com.daldano.core.lists.AppRow
import com.daldano.core.ops.AppFacts

/** The all-apps overlay on the review step. */
data class AllAppsState(
    val loading: Boolean = true,
    val rows: List<AppRow> = emptyList(),
    val facts: Map<String, AppFacts> = emptyMap(),
)
