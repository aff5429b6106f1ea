package com.daldano.core.ops

import com.daldano.core.lists.Protected

/**
 * Turns packages off one by one. Each is first written to the undo list on the TV, logged as
 * INTENT, changed, checked against the TV's package lists and logged DONE or FAILED; then the
 * TV gets [waitForSave] to save its package state before the next one.
 */
class Debloater(
    private val shell: TvShell,
    private val log: ActionLog,
    private val waitForSave: suspend (Long) -> Unit,
) {
    private fun record(op: Op, pkg: String, phase: Phase, detail: String? = null) =
        log.append(ActionRecord(System.currentTimeMillis(), op, pkg, phase, detail = detail))

    /**
     * [remove] packages are uninstalled for the user instead of disabled (wholly uninstalled
     * when the user installed them); [disarmed] ones, removed by this app before and back
     * again, are removed for the user again.
     */
    suspend fun run(
        toTidy: List<String>,
        liveProtected: Set<String>,
        listKeep: Set<String>,
        onResult: (PkgResult) -> Unit = {},
        remove: Set<String> = emptySet(),
        disarmed: Set<String> = emptySet(),
    ): DebloatOutcome {
        val results = mutableListOf<PkgResult>()
        return try {
            val installed = Parse.packages(shell.run(Commands.LIST_PACKAGES))
            val disabled = Parse.packages(shell.run(Commands.LIST_DISABLED))
            val yours = Parse.packages(shell.run(Commands.LIST_USER_APPS))
            for (pkg in toTidy) {
                val removing = pkg in remove || pkg in disarmed
                val result = when {
                    Protected.isProtected(pkg, liveProtected, listKeep) -> PkgResult.Skipped(pkg)
                    pkg !in installed -> PkgResult.NotInstalled(pkg)
                    pkg in disabled && !removing -> PkgResult.AlreadyOff(pkg)
                    removing -> remove(pkg, yours = pkg in yours && pkg !in disarmed)
                        ?: return DebloatOutcome.Stopped(results, UNDO_FAILED)
                    else -> disable(pkg) ?: return DebloatOutcome.Stopped(results, UNDO_FAILED)
                }
                results += result
                onResult(result)
                if (result is PkgResult.Disabled || result is PkgResult.Removed) waitForSave(SAVE_WAIT_MS)
            }
            DebloatOutcome.Finished(results)
        } catch (_: TvConnectionLost) {
            DebloatOutcome.Disconnected(results)
        }
    }

    /** Null when the undo list on the TV could not be written. */
    private suspend fun disable(pkg: String): PkgResult? {
        if ("ok" !in Parse.lines(shell.run(Commands.mirror(listOf(pkg))))) return null
        record(Op.DISABLE, pkg, Phase.INTENT)
        val out = shell.run(Commands.disable(pkg))
        val off = pkg in Parse.packages(shell.run(Commands.LIST_DISABLED))
        record(Op.DISABLE, pkg, if (off) Phase.DONE else Phase.FAILED, if (off) null else out.trim().take(200))
        return if (off) PkgResult.Disabled(pkg) else PkgResult.Failed(pkg)
    }

    private suspend fun remove(pkg: String, yours: Boolean): PkgResult? {
        if ("ok" !in Parse.lines(shell.run(Commands.mirrorRemoved(listOf(pkg))))) return null
        record(Op.REMOVE, pkg, Phase.INTENT, if (yours) "yours" else null)
        val out = shell.run(if (yours) Commands.uninstall(pkg) else Commands.removeForUser(pkg))
        val gone = pkg !in Parse.packages(shell.run(Commands.isInstalled(pkg)))
        record(Op.REMOVE, pkg, if (gone) Phase.DONE else Phase.FAILED, if (gone) null else out.trim().take(200))
        return if (gone) PkgResult.Removed(pkg, yours) else PkgResult.Failed(pkg)
    }

    private companion object {
        /** How long the TV is given to write its package state. */
        const val SAVE_WAIT_MS = 2_000L
        const val UNDO_FAILED =
            "DaldaNo couldn't save its undo list on the TV, so it stopped before turning anything else off."
    }
}
