package com.daldano.core.ops

/** Decides whether the TV's setup app (Setup Wraith) may be turned off. */
object SetupWraithGuard {

    const val WRAITH = "com.google.android.tungsten.setupwraith"

    suspend fun check(tv: TvShell, onEthernet: Boolean): WraithCheck {
        val setup = listOf(Commands.SETUP_COMPLETE, Commands.PROVISIONED).map { tv.run(it).trim() }
        if (setup.any { it.toIntOrNull() == null && it != "null" }) {
            return WraithCheck.Unknown("it couldn't read whether the TV finished its setup")
        }
        if (setup.any { it != "1" }) return WraithCheck.SetupIncomplete
        val flags = Parse.flags(tv.run(Commands.flags(listOf(WRAITH))))[WRAITH]
            ?: return WraithCheck.Unknown("it couldn't read the setup app's flags")
        if ("PERSISTENT" in flags) return WraithCheck.Persistent
        if (!onEthernet) {
            val owners = tv.run(Commands.WIFI_OWNERS)
            if ("setupwraith" in owners) return WraithCheck.OwnsWifi
            if (!Regex("(?m)^cname=[A-Za-z0-9_.]+").containsMatchIn(owners)) {
                return WraithCheck.Unknown("it couldn't read who owns the saved Wi-Fi")
            }
        }
        return WraithCheck.Ok
    }
}

/**
 * True only when the default route goes out through an Ethernet interface (eth…) and
 * `dumpsys connectivity` shows that interface's network as an ETHERNET transport.
 */
fun ethernetDefault(connectivity: String, routes: String): Boolean {
    val dev = Regex("(?m)^default\\b.*?\\bdev\\s+(\\S+)").find(routes)?.groupValues?.get(1) ?: return false
    if (!dev.startsWith("eth")) return false
    val onDev = Regex("\\b${Regex.escape(dev)}\\b")
    return connectivity.lines().any { "ETHERNET" in it && onDev.containsMatchIn(it) }
}
