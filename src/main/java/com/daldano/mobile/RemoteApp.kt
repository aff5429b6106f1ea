package com.daldano.mobile

/** An app found on the TV. */
data class RemoteApp(
    /** The package name. */
    val pkg: String,
    /** The activity that opens it. */
    val component: String,
    /** Its name on screen. */
    val label: String,
)
