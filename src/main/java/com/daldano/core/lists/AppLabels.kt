/*
 * Gives each TV package a display name and, where KNOWN has one, a brand icon slug. label tries
 * the KNOWN name first, then the text before the first ": " in a list's note when it is 1 to 30
 * characters after trimming, and then a name built from the package. A note with no ": " yields an
 * empty prefix, so it falls through to the package name. known and iconSlug look up the exact
 * package string in KNOWN.
 */
package com.daldano.core.lists

/**
 * Human names for TV packages. A package on no table gets a name made
 * from its package name, so every app has something readable to show.
 */
object AppLabels {

    /** Package to name, and to the slug of a brand icon when the app has a well-known one. */
    private val KNOWN: Map<String, Pair<String, String?>> = mapOf(
        "com.netflix.ninja" to ("Netflix" to "netflix"),
        "com.google.android.youtube.tv" to ("YouTube" to "youtube"),
        "com.google.android.youtube.tvkids" to ("YouTube Kids" to "youtube"),
        "com.google.android.youtube.tvmusic" to ("YouTube Music" to "youtube-music"),
        "com.amazon.amazonvideo.livingroom" to ("Prime Video" to "prime-video"),
        "com.disney.disneyplus" to ("Disney+" to "disney-plus"),
        "in.startv.hotstar" to ("Hotstar" to "hotstar"),
        "com.apple.atve.androidtv.appletv" to ("Apple TV" to "apple-tv"),
        "com.sonyliv" to ("Sony LIV" to "sony-liv"),
        "com.graymatrix.did" to ("ZEE5" to "zee5"),
        "com.spotify.tv.android" to ("Spotify" to "spotify"),
        "com.plexapp.android" to ("Plex" to "plex"),
        "org.xbmc.kodi" to ("Kodi" to "kodi"),
        "com.google.android.videos" to ("Google TV" to "google-tv"),
        "com.google.android.play.games" to ("Play Games" to "play-games"),
        "com.google.android.katniss" to ("Google Assistant" to "google-assistant"),
        "com.google.android.tvrecommendations" to ("Recommendations" to null),
        "com.google.android.apps.mediashell" to ("Chromecast built-in" to "chromecast"),
        "com.google.android.tvlauncher" to ("Android TV Home" to null),
        "com.google.android.apps.tv.launcherx" to ("Google TV Home" to null),
        "com.google.android.leanbacklauncher" to ("Android TV Home" to null),
        "com.google.android.backdrop" to ("Ambient Mode" to null),
        "com.google.android.feedback" to ("Google Feedback" to null),
        "com.google.android.partnersetup" to ("Partner Setup" to null),
        "com.google.android.tv.remote.service" to ("Remote Service" to null),
        "com.google.android.tungsten.setupwraith" to ("Setup" to null),
        "com.android.vending" to ("Google Play Store" to "google-play"),
        "com.android.chrome" to ("Chrome" to "chrome"),
        "com.tcl.tvweishi" to ("TCL Channel" to null),
        "com.tcl.ui_mediaCenter" to ("TCL Media Center" to null),
        "com.tcl.tv.tclchannel" to ("TCL Channel" to null),
        "com.tcl.t_cast" to ("T-Cast" to null),
        "com.tcl.gallery" to ("TCL Gallery" to null),
        "com.tcl.tvlauncher" to ("TCL Home" to null),
        "com.tcl.guard" to ("TCL Guard" to null),
        "com.tcl.waterfall.overseas" to ("TCL Waterfall" to null),
        "com.tcl.esticker" to ("TCL E-Sticker" to null),
        "com.tcl.ota" to ("TCL System Update" to null),
        "com.tcl.appmarket2" to ("TCL App Store" to null),
        "com.tcl.micontrol" to ("TCL Voice Control" to null),
        "com.tcl.tv.healthcheck" to ("TCL Self-Diagnosis" to null),
        "com.mitv.tvhome" to ("Mi TV Home" to null),
        "com.xiaomi.mitv.upgrade" to ("Mi System Update" to null),
        "com.mitv.videoplayer" to ("Mi Video" to null),
        "com.xiaomi.mitv.appstore" to ("Mi App Store" to null),
        "com.xiaomi.mitv.payment" to ("Mi Payment" to null),
        "com.miui.tv.analytics" to ("Mi Analytics" to null),
        "com.xiaomi.mitv.tvpush.tvpushservice" to ("Mi TV Push" to null),
        "com.mitv.patchwall" to ("PatchWall" to null),
        "com.sony.dtv.home" to ("Sony Home" to null),
        "com.amazon.tv.launcher" to ("Fire TV Home" to null),
    )

    /**
     * True for every KNOWN package, including those without an icon slug.
     */
    fun known(pkg: String): Boolean = pkg in KNOWN

    /**
     * Null both for an unknown package and for a known one with no icon, such as com.tcl.ota.
     */
    fun iconSlug(pkg: String): String? = KNOWN[pkg]?.second

    /**
     * The known name; else the name a list's note starts with ("T-Cast: casts a phone to the
     * TV" gives "T-Cast"); else one made from the package's last meaningful part.
     */
    fun label(pkg: String, note: String? = null): String =
        KNOWN[pkg]?.first
            ?: note?.substringBefore(": ", "")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 30 }
            ?: fromPackage(pkg)

    /** Generic package parts that say nothing about the app. */
    private val GENERIC = setOf("android", "tv", "app", "apps", "service", "services", "overseas", "global", "com", "mobile")

    /**
     * For example, com.example.smart_home.tv splits into com, example, smart_home and tv. tv is
     * generic, so smart_home is chosen and becomes "Smart home".
     */
    private fun fromPackage(pkg: String): String {
        // Empty parts from doubled or edge dots are dropped, so "a..b" gives a and b.
        val parts = pkg.split('.').filter { it.isNotEmpty() }
        // Parts are checked against GENERIC in lowercase. When every part is generic, the last
        // part is used, so com.android.tv gives "Tv". A package made only of dots has no parts and
        // is returned unchanged.
        val word = parts.lastOrNull { it.lowercase() !in GENERIC } ?: parts.lastOrNull() ?: return pkg
        // Only the first character is uppercased and the rest keep their case, so underscores
        // become spaces and "my_App" becomes "My App".
        return word.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
}
