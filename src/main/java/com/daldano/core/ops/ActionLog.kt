package com.daldano.core.ops

import kotlinx.serialization.Serializable

/** What was changed on one TV, in order. Each change is logged as INTENT, then DONE or FAILED. */
interface ActionLog {
    fun append(record: ActionRecord)

    fun records(): List<ActionRecord>
}

/** An [ActionLog] kept in memory only, for a TV whose changes need not outlive the app. */
class MemoryActionLog(records: List<ActionRecord> = emptyList()) : ActionLog {
    private val list = records.toMutableList()

    @Synchronized
    override fun append(record: ActionRecord) {
        list += record
    }

    @Synchronized
    override fun records(): List<ActionRecord> = list.toList()
}

/**
 * One step of a change. [previous] holds what was there before (the old HOME component, or a
 * setting's old value) so it can be put back.
 */
@Serializable
data class ActionRecord(
    val ts: Long,
    val op: Op,
    val target: String,
    val phase: Phase,
    val previous: String? = null,
    val detail: String? = null,
)

@Serializable
enum class Op { DISABLE, ENABLE, INSTALL, UNINSTALL, SET_HOME, SETTING, REMOVE, REINSTALL }

@Serializable
enum class Phase { INTENT, DONE, FAILED }

/** Packages a DONE [off] record turned off that no later DONE [on] record turned back on. */
private fun List<ActionRecord>.stillOff(off: Op, on: Op): Collection<String> {
    val out = LinkedHashSet<String>()
    for (r in this) {
        if (r.phase != Phase.DONE) continue
        if (r.op == off) out += r.target else if (r.op == on) out -= r.target
    }
    return out
}

/** Packages this app disabled that are still disabled as far as the log knows. */
fun List<ActionRecord>.disabledByUs(): Collection<String> = stillOff(Op.DISABLE, Op.ENABLE)

/** Packages this app removed for the user that were not brought back since. */
fun removedByUs(records: List<ActionRecord>): Collection<String> = records.stillOff(Op.REMOVE, Op.REINSTALL)

/** Everything this app turned off: disabled or removed. */
fun List<ActionRecord>.offByUs(): Collection<String> = disabledByUs() + removedByUs(this)

/** Marks the SETTING record that put a setting back, closing the changes before it. */
internal const val RESTORED = "restored"

/**
 * Settings this app changed and has not put back: target to the value it had before the first
 * change (null when it was unset).
 */
internal fun List<ActionRecord>.changedSettings(): Map<String, String?> {
    val out = LinkedHashMap<String, String?>()
    for (r in this) {
        if (r.op != Op.SETTING || r.phase != Phase.DONE) continue
        if (r.detail == RESTORED) out -= r.target else if (r.target !in out) out[r.target] = r.previous
    }
    return out
}
