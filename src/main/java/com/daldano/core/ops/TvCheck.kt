package com.daldano.core.ops

import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.PackageName
import com.daldano.core.lists.Protected

/** What a checkup found on a TV tidied before. */
data class CheckReport(
    /** Packages to turn off again: [backOn] then [newOnList]. */
    val toTidy: List<String>,
    val allGood: Boolean,
    /** How many packages this app turned off are still off. */
    val stillOff: Int,
    /** Turned off by this app, on again (usually after a TV update). */
    val backOn: List<String>,
    /** On the list, installed and on, and not on the TV at the last backup. */
    val newOnList: List<String>,
    /** HOME no longer opens the home screen this app set. */
    val homeChanged: Boolean,
    /** Packages turned off that the remote's mic or shortcut buttons need. */
    val remoteOff: List<String>,
)

/** Checks a TV against what this app did to it before. */
class TvCheck(private val shell: TvShell, private val log: ActionLog) {

    /**
     * [knownAbsent] are the list's packages; [backupPackages] the packages at the last backup
     * (null when there is none, so nothing can be called new).
     */
    suspend fun run(
        knownAbsent: List<String>,
        backupPackages: Set<String>?,
        liveProtected: Set<String>,
        listKeep: Set<String>,
    ): CheckReport {
        val records = log.records()
        val mirror = Parse.lines(shell.run(Commands.READ_MIRROR)).let { if (it.lastOrNull() == "END") it.dropLast(1) else emptyList() }
        val disabledByUs = (records.disabledByUs() + mirror).filter(PackageName::isValid).toSet()
        val removed = removedByUs(records).toSet()
        val installed = Parse.packages(shell.run(Commands.LIST_PACKAGES))
        val disabled = Parse.packages(shell.run(Commands.LIST_DISABLED))
        fun on(pkg: String) = pkg in installed && pkg !in disabled

        val ours = disabledByUs + removed
        val backOn = ours.filter(::on)
        val newOnList = if (backupPackages == null) emptyList() else knownAbsent.distinct().filter {
            on(it) && it !in backupPackages && it !in ours && !Protected.isProtected(it, liveProtected, listKeep)
        }
        val stillOff = disabledByUs.count { it in disabled } + removed.count { it !in installed }
        val remoteOff = disabledByUs.filter { it in REMOTE_HELPERS && it in disabled }

        // The last home this app set (or put back) is the one HOME should still open.
        val lastSet = records.lastOrNull { it.op == Op.SET_HOME && it.phase == Phase.DONE }?.target?.substringBefore('/')
        val homeChanged = lastSet != null && HomeApp.of(lastSet) != null &&
            Parse.component(shell.run(Commands.RESOLVE_HOME))?.substringBefore('/') != lastSet

        return CheckReport(
            toTidy = backOn + newOnList,
            allGood = backOn.isEmpty() && newOnList.isEmpty() && !homeChanged,
            stillOff = stillOff,
            backOn = backOn,
            newOnList = newOnList,
            homeChanged = homeChanged,
            remoteOff = remoteOff,
        )
    }

    private companion object {
        /** Voice search and remote services: off, the remote's mic or shortcut buttons stop. */
        val REMOTE_HELPERS = setOf(
            "com.google.android.katniss",
            "com.google.android.tv.remote.service",
            "com.google.android.speech.pumpkin",
            "com.google.android.googlequicksearchbox",
        )
    }
}
