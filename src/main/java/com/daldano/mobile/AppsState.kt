package com.daldano.mobile

import com.daldano.core.lists.AppRow
import com.daldano.core.ops.AppFacts

/** The apps page. */
data class AppsState(
    val loading: Boolean = true,
    val rows: List<AppRow> = emptyList(),
    val facts: Map<String, AppFacts> = emptyMap(),
    /** The package being changed, or null. */
    val busy: String? = null,
    /** The package whose details are open, or null. */
    val open: String? = null,
    val message: RestoreUi.Finished? = null,
)
