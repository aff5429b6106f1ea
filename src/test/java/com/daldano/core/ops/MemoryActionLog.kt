package com.daldano.core.ops

/** An [ActionLog] kept in memory, for tests. */
class MemoryActionLog : ActionLog {
    private val list = mutableListOf<ActionRecord>()

    override fun append(record: ActionRecord) {
        list += record
    }

    override fun records(): List<ActionRecord> = list.toList()
}
