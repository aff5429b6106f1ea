package com.daldano.core.ops

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Sizes and habits of one app, in MB. */
data class AppFacts(
    val appMb: Int,
    val dataMb: Int,
    val cacheMb: Int,
    val ramMb: Int,
    val startsAtBoot: Boolean,
    /** Installed by the user rather than shipped with the TV. */
    val yours: Boolean,
)

/** The TV's internal storage, in MB; null where the TV did not say. */
data class Storage(val freeMb: Int?, val totalMb: Int?, val cacheMb: Int?)

data class TvFactsReport(val apps: Map<String, AppFacts>, val storage: Storage?)

/** How a cache clear ended: [finished] once Android reported it done, [freedMb] measured on /data. */
data class FreeResult(val finished: Boolean, val freedMb: Int)

/** Reads what each app costs the TV, and frees the app caches. */
object TvFacts {

    private const val MB = 1024 * 1024

    suspend fun read(shell: TvShell): TvFactsReport {
        val yours = Parse.packages(shell.run(Commands.LIST_USER_APPS))
        val boot = Parse.componentsIn(shell.run(Commands.BOOT_RECEIVERS)).toSet()
        val ram = pssKb(shell.run(Commands.MEMINFO_PROCS))
        val disk = diskstats(shell.run(Commands.DISKSTATS))
        val df = Parse.df(shell.run(Commands.DF_DATA))
        val apps = (disk.keys + ram.keys + boot + yours).associateWith { pkg ->
            val sizes = disk[pkg]
            AppFacts(
                appMb = ((sizes?.get(0) ?: 0) / MB).toInt(),
                dataMb = ((sizes?.get(1) ?: 0) / MB).toInt(),
                cacheMb = ((sizes?.get(2) ?: 0) / MB).toInt(),
                ramMb = ((ram[pkg] ?: 0) / 1024).toInt(),
                startsAtBoot = pkg in boot,
                yours = pkg in yours,
            )
        }
        val cacheMb = if (disk.isEmpty()) null else (disk.values.sumOf { it[2] } / MB).toInt()
        val storage = if (df == null && cacheMb == null) null
            else Storage(df?.second?.let { (it / 1024).toInt() }, df?.first?.let { (it / 1024).toInt() }, cacheMb)
        return TvFactsReport(apps, storage)
    }

    /**
     * Starts the trim in the background and polls it, ticking the MB freed so far on /data. Each
     * poll is its own command, so other TV work can run between them.
     */
    suspend fun freeCaches(
        shell: TvShell,
        tick: (Int) -> Unit,
        pollMs: Long = 2_000,
        polls: Int = 60,
    ): FreeResult {
        val before = freeKb(shell)
        fun freed(now: Long?) = if (before == null || now == null) 0 else ((now - before) / 1024).toInt().coerceAtLeast(0)
        if ("started" !in Parse.lines(shell.run(Commands.TRIM_CACHES_BACKGROUND))) {
            // The TV could not start it detached: trim in this shell and wait for it.
            val done = "trimmed" in Parse.lines(shell.run(Commands.TRIM_CACHES))
            return FreeResult(done, freed(freeKb(shell)).also(tick))
        }
        var mb = 0
        repeat(polls) {
            delay(pollMs)
            val done = Parse.lines(shell.run(Commands.TRIM_STATUS)).lastOrNull() == "done"
            mb = freed(freeKb(shell))
            tick(mb)
            if (done) return FreeResult(true, mb)
        }
        return FreeResult(false, mb)
    }

    private suspend fun freeKb(shell: TvShell): Long? = Parse.df(shell.run(Commands.DF_DATA))?.second

    /** pkg to its app, data and cache bytes, from the JSON arrays of `dumpsys diskstats`. */
    private fun diskstats(output: String): Map<String, LongArray> {
        fun array(label: String): JsonArray? = Parse.lines(output).firstOrNull { it.startsWith("$label:") }
            ?.let { runCatching { Json.parseToJsonElement(it.substringAfter(':')) as? JsonArray }.getOrNull() }
        val names = array("Package Names")?.map { it.jsonPrimitive.content } ?: return emptyMap()
        val columns = listOf("App Sizes", "App Data Sizes", "Cache Sizes").map { label ->
            array(label)?.map { it.jsonPrimitive.longOrNull ?: 0L }.orEmpty()
        }
        val out = LinkedHashMap<String, LongArray>()
        names.forEachIndexed { i, pkg ->
            val sizes = out.getOrPut(pkg) { LongArray(3) }
            for (c in 0..2) sizes[c] += columns[c].getOrElse(i) { 0L }
        }
        return out
    }

    /** pkg to its PSS in kB, from the "Total PSS by process" section of `dumpsys meminfo`. */
    private fun pssKb(output: String): Map<String, Long> {
        val out = LinkedHashMap<String, Long>()
        val row = Regex("^([\\d,]+)K: ([A-Za-z0-9_.]+)(?::[A-Za-z0-9_.]+)? \\(pid")
        var inSection = false
        for (line in output.lines()) {
            val t = line.trim()
            if (t.startsWith("Total PSS by process")) { inSection = true; continue }
            if (!inSection) continue
            if (t.isEmpty() || t.startsWith("Total ")) break
            val m = row.find(t) ?: continue
            val kb = m.groupValues[1].replace(",", "").toLongOrNull() ?: continue
            out.merge(m.groupValues[2], kb, Long::plus)
        }
        return out
    }
}
