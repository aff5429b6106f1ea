package com.daldano.core.lists

/** Turns list entries into the review's candidates, grouped by what they do. */
object Grouping {

    /**
     * The list's apps that are on the TV and may be turned off: its entries
     * picked, its optional ones not. Protected, kept and home apps never show.
     */
    fun candidates(list: DebloatList, installed: Set<String>, liveProtected: Set<String>): List<Candidate> =
        (list.entries.map { it to true } + list.optional.map { it to false })
            .filter { (e, _) -> e.pkg in installed && offerable(e.pkg, liveProtected, list.keep) }
            .distinctBy { it.first.pkg }
            .map { (e, picked) -> candidate(e, picked) }

    /** Other lists' apps that are on this TV too, offered unpicked; [exclude] is already offered. */
    fun moreCandidates(
        lists: List<DebloatList>,
        installed: Set<String>,
        liveProtected: Set<String>,
        keep: Set<String>,
        exclude: Set<String>,
    ): List<Candidate> =
        lists.flatMap { it.entries + it.optional }
            .filter { it.pkg in installed && it.pkg !in exclude && offerable(it.pkg, liveProtected, keep) }
            .distinctBy { it.pkg }
            .map { candidate(it, false) }

    /** The entry's own group when it names one, else one read from the package name. */
    fun groupOf(entry: ListEntry): Group {
        Group.entries.firstOrNull { it.name.equals(entry.group.trim(), ignoreCase = true) }?.let { return it }
        val pkg = entry.pkg.lowercase()
        return when {
            pkg in RemoteBar.DEFAULTS || STREAMING.any { it in pkg } -> Group.STREAMING
            VOICE.any { it in pkg } -> Group.VOICE
            CASTING.any { it in pkg } -> Group.CASTING
            UPDATES.any { it in pkg } -> Group.UPDATES
            ADS.any { it in pkg } -> Group.ADS_TRACKING
            else -> Group.PRELOADED
        }
    }

    private val STREAMING = listOf(
        "netflix", "youtube", "disney", "amazonvideo", "hulu", "hbo", "peacock", "paramount", "tubi",
        "pluto", "spotify", "plex", "kodi", "crunchyroll", "twitch", "dazn", "hotstar", "sonyliv",
        "appletv", "iqiyi", "rakuten", "videoplayer", "tv.tclchannel", "tvweishi",
    )
    private val VOICE = listOf("katniss", "assistant", "voice", "speech", "micontrol", "alexa")
    private val CASTING = listOf(".cast", "cast.", "t_cast", "chromecast", "mediashell", "dlna", "miracast", "mirror", "airplay")
    private val UPDATES = listOf(".ota", "update", "upgrade", "fota")
    private val ADS = listOf(".ads", "ads.", "adservice", "analytics", "tracking", "telemetry", "statistic", "report", "feedback", "tvpush", "esticker")

    private fun offerable(pkg: String, liveProtected: Set<String>, keep: Set<String>) =
        !Protected.isProtected(pkg, liveProtected, keep) && !Launchers.isHomeApp(pkg)

    private fun candidate(e: ListEntry, picked: Boolean) =
        Candidate(e.pkg, AppLabels.label(e.pkg, e.note), e.note, groupOf(e), picked, !picked)
}
