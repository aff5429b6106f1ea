package com.daldano.mobile

/** How a TV operation stands, shown as a banner or a note. */
sealed interface RestoreUi {
    data object Idle : RestoreUi

    /** Under way; [count] apps are done so far. */
    data class Running(val count: Int) : RestoreUi

    data class Finished(val message: String, val ok: Boolean) : RestoreUi

    companion object {
        /** What the owner does while rescue mode waits for the TV. */
        val RescueSteps = listOf(
            "Turn the TV off at the wall, wait 10 seconds, and turn it on again.",
            "Keep your phone on the same network.",
            "As soon as the TV answers, DaldaNo turns everything it changed back on.",
        )
    }
}
