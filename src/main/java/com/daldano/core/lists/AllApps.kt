/*
 * Turns each installed app that is not already off into one AppRow, sorted by tier order and then
 * by label ignoring case. The first of these that applies sets the tier: a lock reason, the yours
 * set, this TV's keep set, its entries, its optional apps, then any other list. The label, note
 * and group come from whichever list entry was found, with TRADE_OFFS and the package name as
 * fallbacks.
 */
package com.daldano.core.lists

/** Every app on the TV, sorted into tiers by the TV's list, the other lists and who installed it. */
object AllApps {

    /**
     * Ends in a space because it is put in front of the app's own note.
     */
    private const val KEPT = "This TV's list keeps it on. "

    /** What stops working when a package is off. */
    val TRADE_OFFS: Map<String, String> = mapOf(
        "com.google.android.tv.remote.service" to "The phone remote app can't control the TV.",
        "com.google.android.katniss" to "The remote's voice button stops working.",
        "com.google.android.apps.mediashell" to "Phones can't cast to the TV.",
        "com.google.android.tvrecommendations" to "The home screen stops suggesting shows.",
        "com.tcl.micontrol" to "The remote's voice button stops working.",
        "com.tcl.t_cast" to "Phones can't mirror their screen to the TV.",
        "com.android.vending" to "Apps no longer install or update.",
    )

    /**
     * [manifest] is the TV's own list, [rules] every list. Apps already off
     * ([disabledNow]) are left out: Restore brings those back.
     */
    fun build(
        manifest: DebloatList?,
        rules: List<DebloatList>,
        installed: Set<String>,
        disabledNow: Set<String>,
        yours: Set<String>,
        liveProtected: Set<String>,
    ): List<AppRow> = (installed - disabledNow).map { pkg ->
        val entry = manifest?.entries?.firstOrNull { it.pkg == pkg }
        val optional = manifest?.optional?.firstOrNull { it.pkg == pkg }
        // Other lists are searched only when this TV's list names the app nowhere, and the
        // identity check skips the manifest if rules also holds it.
        val other = if (entry != null || optional != null) null else {
            rules.asSequence().filter { it !== manifest }.flatMap { it.entries + it.optional }.firstOrNull { it.pkg == pkg }
        }
        val lockReason = Protected.reason(pkg)
            ?: (if (pkg in liveProtected) "Your TV needs it to work." else null)
            ?: (if (Launchers.isHomeApp(pkg)) "The TV's home screen." else null)
        // A locked app is never keptByList, so it shows its lock reason instead of the kept text.
        val keptByList = lockReason == null && pkg in manifest?.keep.orEmpty()
        val listed = entry ?: optional ?: other
        val tier = when {
            lockReason != null -> Tier.LOCKED
            pkg in yours -> Tier.YOURS
            keptByList -> Tier.YOUR_CALL
            entry != null -> Tier.RECOMMENDED
            optional != null -> Tier.YOUR_CALL
            other != null -> Tier.OTHER_TVS
            else -> Tier.UNLISTED
        }
        // An unlisted com.tcl.t_cast gets its TRADE_OFFS line, and an unlisted package missing
        // from TRADE_OFFS gets an empty note.
        val about = listed?.note ?: TRADE_OFFS[pkg] ?: ""
        AppRow(
            pkg = pkg,
            label = AppLabels.label(pkg, listed?.note),
            note = when {
                lockReason != null -> lockReason
                keptByList -> KEPT + about
                else -> about
            },
            tier = tier,
            group = Grouping.groupOf(listed ?: ListEntry(pkg, "", "")),
            origin = if (pkg in yours) Origin.YOURS else Origin.TV,
            locked = lockReason != null,
            keptByList = keptByList,
            selected = tier == Tier.RECOMMENDED,
        )
    }.sortedWith(compareBy<AppRow> { it.tier.ordinal }.thenBy { it.label.lowercase() })
}
