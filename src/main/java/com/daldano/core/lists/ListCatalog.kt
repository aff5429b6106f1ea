package com.daldano.core.lists

/**
 * Every debloat list the app ships (assets/lists/, one file a list).
 *
 * The file format is plain text, one fact a line; '#' starts a comment line:
 * ```
 * id: tcl-g06
 * title: TCL G06 (Google TV)
 * brand: TCL
 * models: G06, 55G06
 * generic: no
 * verified: yes
 *
 * [entries]
 * com.tcl.tvweishi | preloaded | TCL Channel: free channels between ads
 * [optional]
 * com.google.android.katniss | voice | Google Assistant: the remote's voice button
 * [keep]
 * com.tcl.tvinput
 * ```
 * Entry lines are `package | group | note`; the group is a [Group] name in any case.
 */
class ListCatalog(val lists: List<DebloatList>) {

    companion object {
        private val SECTIONS = setOf("entries", "optional", "keep")

        /** One list per text. A bad line throws IllegalArgumentException naming the list and line. */
        fun parse(texts: List<String>): ListCatalog = ListCatalog(texts.map(::parseList))

        fun parseList(text: String): DebloatList {
            val head = mutableMapOf<String, String>()
            val sections = SECTIONS.associateWith { mutableListOf<String>() }
            var section: String? = null
            text.lineSequence().map { it.trim() }.forEachIndexed { i, line ->
                if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
                fun bad(why: String): Nothing = throw IllegalArgumentException("list ${head["id"] ?: "?"} line ${i + 1}: $why")
                when {
                    line.startsWith("[") && line.endsWith("]") -> {
                        section = line.substring(1, line.length - 1).trim().lowercase()
                        if (section !in SECTIONS) bad("unknown section $line")
                    }
                    section == null -> {
                        val key = line.substringBefore(':', "").trim().lowercase()
                        if (key.isEmpty()) bad("expected key: value")
                        head[key] = line.substringAfter(':').trim()
                    }
                    else -> sections.getValue(section!!) += line
                }
            }
            val id = head["id"]?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("list without an id")
            fun entries(name: String) = sections.getValue(name).map { line ->
                val parts = line.split('|').map { it.trim() }
                require(parts.size == 3 && PackageName.isValid(parts[0])) { "list $id [$name]: bad line \"$line\"" }
                ListEntry(parts[0], parts[2], parts[1])
            }
            val keep = sections.getValue("keep").onEach {
                require(PackageName.isValid(it)) { "list $id [keep]: bad package \"$it\"" }
            }.toSet()
            return DebloatList(
                id = id,
                title = head["title"] ?: id,
                entries = entries("entries"),
                optional = entries("optional"),
                models = head["models"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() },
                brand = head["brand"]?.takeIf { it.isNotEmpty() },
                keep = keep,
                generic = head["generic"].isYes(),
                verified = head["verified"].isYes(),
            )
        }

        private fun String?.isYes() = this?.lowercase() in setOf("yes", "true")
    }
}
