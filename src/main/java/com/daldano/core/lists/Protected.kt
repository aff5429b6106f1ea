package com.daldano.core.lists

/**
 * Packages the TV cannot work without. They are never turned off,
 * whatever a list says.
 */
object Protected {

    private val EXACT = mapOf(
        "android" to "The Android system itself",
        "com.android.systemui" to "Draws the TV's system screens",
        "com.android.settings" to "The TV's settings",
        "com.android.tv.settings" to "The TV's settings",
        "com.android.packageinstaller" to "Installs and removes apps",
        "com.google.android.packageinstaller" to "Installs and removes apps",
        "com.android.shell" to "Runs DaldaNo's commands on the TV",
        "com.android.inputmethod.latin" to "The on-screen keyboard",
        "com.google.android.inputmethod.latin" to "The on-screen keyboard",
        "com.google.android.leanback.ime" to "The on-screen keyboard",
        "com.android.vending" to "Google Play: installs and updates apps",
        "com.google.android.gms" to "Google Play services: many apps stop without it",
        "com.google.android.gsf" to "Google services framework",
        "com.android.phone" to "System telephony and network services",
        "com.android.networkstack" to "The TV's network connection",
        "com.android.bluetooth" to "Remotes and Bluetooth devices",
        "com.android.tv" to "Live TV and the TV's inputs",
        "com.android.webview" to "Shows web pages inside apps",
        "com.google.android.webview" to "Shows web pages inside apps",
        "com.android.permissioncontroller" to "Asks for app permissions",
        "com.google.android.permissioncontroller" to "Asks for app permissions",
        "com.android.externalstorage" to "USB drives and storage",
        "com.android.wifi.resources" to "Wi-Fi",
    )

    /** Whole families of system providers and mainline modules. */
    private val PREFIXES = listOf(
        "com.android.providers." to "Stores system data other apps need",
        "com.android.server." to "A core system service",
        "com.google.android.modulemetadata" to "A core system module",
        "com.android.modulemetadata" to "A core system module",
    )

    /** Why [pkg] must never be turned off, or null when it may be. */
    fun reason(pkg: String): String? =
        EXACT[pkg] ?: PREFIXES.firstOrNull { pkg.startsWith(it.first) }?.second

    /**
     * Protected by this list, by the TV itself ([liveProtected]: what the TV reports it
     * depends on), or kept by the TV's debloat list ([keep]).
     */
    fun isProtected(pkg: String, liveProtected: Set<String>, keep: Set<String>): Boolean =
        reason(pkg) != null || pkg in liveProtected || pkg in keep
}
