package com.daldano.core.ops

/** How a debloat run ended, with the per-package results gathered so far. */
sealed interface DebloatOutcome {
    val results: List<PkgResult>

    data class Finished(override val results: List<PkgResult>) : DebloatOutcome
    data class Stopped(override val results: List<PkgResult>, val reason: String) : DebloatOutcome
    data class Disconnected(override val results: List<PkgResult>) : DebloatOutcome

    /**
     * Removed packages count as disabled too.
     */
    val disabledCount: Int
        get() = results.count { it is PkgResult.Disabled || it is PkgResult.Removed }
}
