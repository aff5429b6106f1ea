package com.daldano.core.ops

import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.PackageName

/** How a restore ended. */
sealed interface RestoreOutcome {
    /**
     * Everything is back: [enabled] turned on or brought back, [homeRestored] when the old home
     * screen was set again, [gone] removed packages the TV no longer has at all.
     */
    data class Done(val enabled: List<String>, val homeRestored: Boolean, val gone: List<String>) : RestoreOutcome
    /** Some packages stayed off, so the current home screen was kept. */
    data class Partial(val stillOff: Collection<String>) : RestoreOutcome
    data object Disconnected : RestoreOutcome
}

/**
 * Puts back what this app changed on the TV: from the undo lists kept on the TV itself and
 * from the phone's log, so either one alone is enough.
 */
class Restorer(private val shell: TvShell, private val log: ActionLog) {

    private fun record(op: Op, target: String, phase: Phase, previous: String? = null, detail: String? = null) =
        log.append(ActionRecord(System.currentTimeMillis(), op, target, phase, previous, detail))

    /** Everything: packages, the old home screen and changed settings. */
    suspend fun run(onEnabled: (String) -> Unit = {}): RestoreOutcome = try {
        val records = log.records()
        val disabled = (undoList(Commands.READ_MIRROR) + records.disabledByUs()).distinct()
        val removed = (undoList(Commands.READ_REMOVED) + removedByUs(records)).distinct()
        val result = turnOn(disabled, removed, onEnabled)
        if (result.stillOff.isNotEmpty()) {
            RestoreOutcome.Partial(result.stillOff)
        } else {
            val home = restoreHome(records)
            for ((target, value) in records.changedSettings()) PrivateDns.restore(shell, log, target, value)
            RestoreOutcome.Done(result.enabled, home, result.gone)
        }
    } catch (_: TvConnectionLost) {
        RestoreOutcome.Disconnected
    }

    /** Only [pkgs]: each is enabled, or brought back when this app removed it. */
    suspend fun enableOnly(pkgs: Set<String>): RestoreOutcome = try {
        val removedList = (undoList(Commands.READ_REMOVED) + removedByUs(log.records())).toSet()
        val result = turnOn(pkgs.filter { it !in removedList }, pkgs.filter { it in removedList }) {}
        if (result.stillOff.isEmpty()) RestoreOutcome.Done(result.enabled, false, result.gone)
        else RestoreOutcome.Partial(result.stillOff)
    } catch (_: TvConnectionLost) {
        RestoreOutcome.Disconnected
    }

    private class TurnedOn(val enabled: List<String>, val stillOff: List<String>, val gone: List<String>)

    private suspend fun turnOn(disabled: List<String>, removed: List<String>, onEnabled: (String) -> Unit): TurnedOn {
        val enabled = mutableListOf<String>()
        val stillOff = mutableListOf<String>()
        val gone = mutableListOf<String>()
        val offNow = Parse.packages(shell.run(Commands.LIST_DISABLED))
        for (pkg in disabled.filter(PackageName::isValid)) {
            if (pkg !in offNow) {
                // Someone else turned it on already: the undo line is dropped and the log closed.
                record(Op.ENABLE, pkg, Phase.DONE, detail = "was not off")
                shell.run(Commands.unmirror(pkg))
                continue
            }
            record(Op.ENABLE, pkg, Phase.INTENT)
            val out = shell.run(Commands.enable(pkg))
            val on = pkg !in Parse.packages(shell.run(Commands.LIST_DISABLED))
            record(Op.ENABLE, pkg, if (on) Phase.DONE else Phase.FAILED, detail = if (on) null else out.trim().take(200))
            if (on) {
                shell.run(Commands.unmirror(pkg))
                enabled += pkg
                onEnabled(pkg)
            } else {
                stillOff += pkg
            }
        }
        val installedNow = Parse.packages(shell.run(Commands.LIST_PACKAGES))
        for (pkg in removed.filter(PackageName::isValid)) {
            if (pkg in installedNow) {
                record(Op.REINSTALL, pkg, Phase.DONE, detail = "was not off")
                shell.run(Commands.unmirrorRemoved(pkg))
                continue
            }
            record(Op.REINSTALL, pkg, Phase.INTENT)
            val out = shell.run(Commands.installExisting(pkg))
            val back = pkg in Parse.packages(shell.run(Commands.isInstalled(pkg)))
            record(Op.REINSTALL, pkg, if (back) Phase.DONE else Phase.FAILED, detail = if (back) null else out.trim().take(200))
            // A package the TV no longer holds at all can only come back from the store, so its
            // undo line goes either way.
            shell.run(Commands.unmirrorRemoved(pkg))
            if (back) {
                enabled += pkg
                onEnabled(pkg)
            } else {
                gone += pkg
            }
        }
        return TurnedOn(enabled, stillOff, gone)
    }

    /** The lines of an undo list on the TV; null-free and empty when the read did not finish. */
    private suspend fun undoList(command: String): List<String> {
        val lines = Parse.lines(shell.run(command))
        if (lines.lastOrNull() != "END") return emptyList()
        return lines.dropLast(1)
    }

    /**
     * When the TV's home is ours, sets the home that was there before ours (from the SET_HOME
     * records) again. Returns whether it took.
     */
    private suspend fun restoreHome(records: List<ActionRecord>): Boolean {
        val previous = records.lastOrNull {
            it.op == Op.SET_HOME && it.phase == Phase.INTENT && HomeApp.of(it.target.substringBefore('/')) != null &&
                it.previous != null && HomeApp.of(it.previous.substringBefore('/')) == null &&
                it.previous.substringBefore('/') != "android"
        }?.previous ?: return false
        val current = Parse.component(shell.run(Commands.RESOLVE_HOME))
        if (HomeApp.of(current?.substringBefore('/')) == null) return false
        val stock = previous.substringBefore('/')
        val component = Parse.component(shell.run(Commands.resolveHomeOf(stock)))?.takeIf { it.startsWith("$stock/") }
            ?: previous
        record(Op.SET_HOME, component, Phase.INTENT, current)
        if ((shell.run(Commands.SDK).trim().toIntOrNull() ?: 0) >= 29) shell.run(Commands.addHomeRole(stock))
        shell.run(Commands.setHome(component))
        val now = Parse.component(shell.run(Commands.RESOLVE_HOME))
        val ok = now?.substringBefore('/') == stock
        record(Op.SET_HOME, component, if (ok) Phase.DONE else Phase.FAILED, current, if (ok) null else "home is $now")
        return ok
    }
}
