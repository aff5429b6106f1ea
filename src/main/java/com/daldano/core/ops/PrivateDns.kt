package com.daldano.core.ops

/** Ad-blocking DNS services the TV's Private DNS can point at. */
enum class AdBlockProvider(val host: String, val blurb: String) {
    ADS("dns.adguard-dns.com", "ads and trackers"),
    FAMILY("family.adguard-dns.com", "ads, trackers and adult sites"),
}

/** What DNS-level ad blocking can and cannot stop, for the ad-block card. */
object AdBlockInfo {
    val BLOCKS = listOf(
        "Ads inside many free apps and games",
        "Trackers that report what you watch",
        "Pop-up ads in the TV's own menus",
    )
    val DOES_NOT_BLOCK = listOf(
        "YouTube ads",
        "Ads that come from the same place as the show",
        "Sponsored rows on the home screen",
    )
}

/**
 * The TV's Private DNS setting: [provider] when it points at one of ours, [host] whatever it
 * points at, and [someoneElses] when it points at a host that is not ours.
 */
data class DnsState(val provider: AdBlockProvider?, val someoneElses: Boolean, val host: String?)

/** Turns ad blocking on through the TV's Private DNS, and puts the TV's own setting back. */
class PrivateDns(private val shell: TvShell, private val log: ActionLog) {

    suspend fun read(): DnsState {
        val mode = get(MODE)
        val host = if (mode == "hostname") get(SPECIFIER) else null
        val provider = AdBlockProvider.entries.firstOrNull { it.host == host }
        return DnsState(provider, host != null && provider == null, host)
    }

    /** Points Private DNS at [provider]; the first change logs the TV's own values for undo. */
    suspend fun block(provider: AdBlockProvider): Pair<DnsState, AdBlockProvider?> {
        // The host goes in before the mode, so the TV never uses hostname mode with the old host.
        if (change(SPECIFIER, provider.host)) change(MODE, "hostname")
        return read() to provider
    }

    /** Puts back the values the TV had before ad blocking was turned on. */
    suspend fun unblock(): Pair<DnsState, AdBlockProvider?> {
        val targets = listOf(MODE, SPECIFIER).map { "global/$it" }
        val changed = log.records().changedSettings().filterKeys { it in targets }
        // Without a record (the log was lost) a provider of ours is cleared to the TV's default.
        if (changed.isEmpty() && read().provider != null) targets.forEach { restore(shell, log, it, null) }
        for ((target, value) in changed) restore(shell, log, target, value)
        return read() to null
    }

    private suspend fun get(key: String): String? = Parse.setting(shell.run(Commands.settingsGet("global", key)))

    /** Sets one global setting, logged with its old value; returns whether it took. */
    private suspend fun change(key: String, value: String): Boolean {
        val before = get(key)
        if (before == value) return true
        val target = "global/$key"
        log.append(ActionRecord(System.currentTimeMillis(), Op.SETTING, target, Phase.INTENT, before, value))
        shell.run(Commands.settingsPut("global", key, value))
        val ok = get(key) == value
        log.append(
            ActionRecord(System.currentTimeMillis(), Op.SETTING, target, if (ok) Phase.DONE else Phase.FAILED, before, value),
        )
        return ok
    }

    companion object {
        private const val MODE = "private_dns_mode"
        private const val SPECIFIER = "private_dns_specifier"

        /**
         * Puts the setting `namespace/key` back to [value] (deleting it when null) and logs
         * the SETTING record that closes the earlier changes. Returns whether it took.
         */
        internal suspend fun restore(shell: TvShell, log: ActionLog, target: String, value: String?): Boolean {
            val ns = target.substringBefore('/')
            val key = target.substringAfter('/')
            val now = Parse.setting(shell.run(Commands.settingsGet(ns, key)))
            val ok = now == value || run {
                log.append(ActionRecord(System.currentTimeMillis(), Op.SETTING, target, Phase.INTENT, now))
                shell.run(if (value == null) Commands.settingsDelete(ns, key) else Commands.settingsPut(ns, key, value))
                Parse.setting(shell.run(Commands.settingsGet(ns, key))) == value
            }
            log.append(
                ActionRecord(
                    System.currentTimeMillis(), Op.SETTING, target, if (ok) Phase.DONE else Phase.FAILED, now,
                    if (ok) RESTORED else value,
                ),
            )
            return ok
        }
    }
}
