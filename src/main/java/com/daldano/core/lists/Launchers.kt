package com.daldano.core.lists

/**
 * The home screen apps that come with TVs, as package names.
 */
object Launchers {

    val KNOWN_STOCK: Set<String> = setOf(
        "com.google.android.tvlauncher",
        "com.google.android.apps.tv.launcherx",
        "com.google.android.leanbacklauncher",
        "com.amazon.tv.launcher",
        "com.amazon.firehomestarter",
        "com.tcl.tvlauncher",
        "com.tcl.launcherpro",
        "com.mitv.tvhome",
        "com.sony.dtv.home",
        "com.android.tv.launcher",
    )

    /** A stock launcher or one of our own home apps: never counted as an app that was tidied. */
    fun isHomeApp(pkg: String): Boolean = pkg in KNOWN_STOCK || HomeApp.of(pkg) != null
}
