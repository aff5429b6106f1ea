package com.daldano.core.lists

/**
 * The app row on the home screen: a short row of pins, NOT a scaledown
 * of the launcher. Order is the user's, saved as package names. With
 * nothing saved it falls back to the defaults, so a new install is
 * never bare.
 */
object RemoteBar {

    /**
     * With 2 pins the bar still shows 6 apps; with 15 pins it is cut to MAX_SHOWN, 12.
     */
    private const val MIN_SHOWN = 6

    private const val MAX_SHOWN = 12

    val DEFAULTS = listOf(
        "com.netflix.ninja",
        "com.google.android.youtube.tv",
        "com.google.android.youtube.tvkids",
        "com.amazon.amazonvideo.livingroom",
        "com.disney.disneyplus",
        "in.startv.hotstar",
        "com.apple.atve.androidtv.appletv",
        "com.sonyliv",
        "com.graymatrix.did",
        "com.spotify.tv.android",
        "com.google.android.youtube.tvmusic",
        "com.plexapp.android",
        "org.xbmc.kodi",
    )

    /** Saved packages that have since vanished are dropped, not shown greyed. */
    fun pinned(installed: Collection<String>, saved: List<String>?): List<String> {
        val live = installed.toSet()
        // Only a null saved list falls back to DEFAULTS; an empty saved list means nothing is
        // pinned. Duplicates collapse to their first place, and uninstalled names are dropped.
        return (saved ?: DEFAULTS).filter { it in live }.distinct()
    }

    /** Every launchable app in the user's order: chosen pins lead,
     *  the rest follow in their installed order. */
    fun order(installed: List<String>, saved: List<String>?): List<String> {
        val chosen = pinned(installed, saved)
        val rest = installed.filterNot { it in chosen }
        return chosen + rest
    }

    /**
     * What the remote shows: the start of [order], as long as the number
     * of pins, but never shorter than [MIN_SHOWN] nor longer than
     * [MAX_SHOWN]. With few pins the bar fills up with other apps so the
     * remote does not look empty.
     */
    fun bar(installed: List<String>, saved: List<String>?): List<String> =
        order(installed, saved).take(
            pinned(installed, saved).size.coerceIn(MIN_SHOWN, MAX_SHOWN),
        )

    /**
     * Returns the new pin list to save. A new pin goes last, and a package that is not installed
     * is dropped by the next read.
     */
    fun toggle(installed: List<String>, saved: List<String>?, pkg: String): List<String> {
        val current = pinned(installed, saved)
        return if (pkg in current) current - pkg else current + pkg
    }

    /**
     * Reorder; a move past either end is ignored. Works on the user's pins
     * only; defaults become the saved truth once they are touched.
     */
    fun move(installed: List<String>, saved: List<String>?, pkg: String, delta: Int): List<String> {
        val current = pinned(installed, saved).toMutableList()
        val from = current.indexOf(pkg)
        val to = from + delta
        // An unknown package or a move past either end returns the pins unchanged. Those pins may
        // still be the installed defaults, not the saved list.
        if (from < 0 || to !in current.indices) return current
        // The target index refers to the list after removal. For example, with [a, b, c], moving a
        // by 2 gives [b, c, a].
        current.removeAt(from)
        current.add(to, pkg)
        return current
    }
}
