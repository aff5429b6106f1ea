package com.daldano.mobile

import com.daldano.core.lists.Candidate
import com.daldano.core.ops.PkgResult

/** A tidy under way. */
data class TidyState(
    val order: List<Candidate> = emptyList(),
    val results: Map<String, PkgResult> = emptyMap(),
    val saving: Boolean = false,
    val stopReason: String? = null,
    val reconnecting: Boolean = false,
    val finished: Boolean = false,
) {
    /** Apps this tidy turned off or removed. */
    val disabledCount: Int
        get() = results.values.count { it is PkgResult.Disabled || it is PkgResult.Removed }
}
