package com.daldano.core.lists

/** One app on the TV in the full app list. */
data class AppRow(
    val pkg: String,
    val label: String,
    val note: String,
    val tier: Tier,
    val group: Group,
    val origin: Origin,
    /** Never changed: the TV needs it, or it is the home screen. */
    val locked: Boolean,
    /** This TV's list says to keep it; changing it takes an explicit choice. */
    val keptByList: Boolean,
    /** Picked to turn off when the list opens. */
    val selected: Boolean,
)
