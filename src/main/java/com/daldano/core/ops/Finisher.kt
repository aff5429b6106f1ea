package com.daldano.core.ops

/** Memory the TV gained since the scan. */
data class FinishReport(val freedMb: Int?)

/** The last step: what the tidy gained, and how to turn debugging off again. */
object Finisher {

    val TURN_OFF_STEPS = listOf(
        "On the TV, open Settings.",
        "Go to System, then Developer options.",
        "Turn off USB debugging (and Network or Wireless debugging if it is there).",
        "To hide Developer options again, turn off the switch at the top of that page.",
    )

    /** Compares MemAvailable now with [baselineKb] from the scan; null without a baseline. */
    suspend fun measure(shell: TvShell, baselineKb: Long?): FinishReport? {
        if (baselineKb == null) return null
        val now = Parse.memAvailableKb(shell.run(Commands.MEMINFO)) ?: return FinishReport(null)
        return FinishReport(((now - baselineKb) / 1024).toInt().coerceAtLeast(0))
    }
}
