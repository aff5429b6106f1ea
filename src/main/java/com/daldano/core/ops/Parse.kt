package com.daldano.core.ops

/** Reads the output of the shell commands in [Commands]. */
object Parse {

    private val COMPONENT = Regex("^([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)*)/[A-Za-z0-9_.$]+$")

    /** Trimmed, non-empty lines. */
    fun lines(output: String): List<String> = output.lines().map { it.trim() }.filter { it.isNotEmpty() }

    /** The `pkg/cls` on the last line of `resolve-activity --brief`, or null ("No activity found"). */
    fun component(output: String): String? = lines(output).lastOrNull()?.takeIf { COMPONENT.matches(it) }

    /** The package names of the components `query-activities --brief` lists, in order. */
    fun componentsIn(output: String): List<String> =
        lines(output).mapNotNull { COMPONENT.find(it)?.groupValues?.get(1) }.distinct()

    /** The packages of `package:<name>` lines. */
    fun packages(output: String): Set<String> =
        lines(output).filter { it.startsWith("package:") }.map { it.removePrefix("package:").trim() }.toSet()

    /** pkg to the text inside its `pkgFlags=[ … ]`, from the output of [Commands.flags]. */
    fun flags(output: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var pkg: String? = null
        for (line in lines(output)) {
            if (line.startsWith("@")) {
                pkg = line.removePrefix("@")
            } else if (pkg != null && line.startsWith("pkgFlags=")) {
                out[pkg] = line.removePrefix("pkgFlags=").trim().removePrefix("[").removeSuffix("]").trim()
            }
        }
        return out
    }

    private val FOCUSED = Regex("mFocusedApp=.*?\\bu\\d+\\s+([A-Za-z0-9_.]+)/")

    /** The package in `mFocusedApp=ActivityRecord{… u0 pkg/cls t…}`. */
    fun focusedPackage(output: String): String? = FOCUSED.find(output)?.groupValues?.get(1)

    private val PROP = Regex("^\\[(.+?)]: \\[(.*)]$")

    /** `[key]: [value]` lines of `getprop`. */
    fun props(output: String): Map<String, String> =
        lines(output).mapNotNull { PROP.find(it) }.associate { it.groupValues[1] to it.groupValues[2] }

    /** MemAvailable from /proc/meminfo, in kB. */
    fun memAvailableKb(output: String): Long? =
        Regex("MemAvailable:\\s+(\\d+)\\s*kB").find(output)?.groupValues?.get(1)?.toLongOrNull()

    /** A `df` size in kB: plain numbers are 1K blocks, older TVs print 5.8G and the like. */
    private fun kb(token: String): Long? {
        val m = Regex("^(\\d+(?:\\.\\d+)?)([KMGT]?)$").find(token) ?: return null
        val n = m.groupValues[1].toDouble()
        val scale = when (m.groupValues[2]) { "M" -> 1024.0; "G" -> 1024.0 * 1024; "T" -> 1024.0 * 1024 * 1024; else -> 1.0 }
        return (n * scale).toLong()
    }

    /** Total and available kB from the last row of a `df` table, or null when there is none. */
    fun df(output: String): Pair<Long, Long>? {
        val cols = lines(output).lastOrNull()?.split(Regex("\\s+")) ?: return null
        if (cols.size < 4) return null
        val total = kb(cols[1]) ?: return null
        val available = kb(cols[3]) ?: return null
        return total to available
    }

    /** `settings get` prints "null" for a setting that is not there. */
    fun setting(output: String): String? = output.trim().takeUnless { it.isEmpty() || it == "null" }
}
