/*
 * Translates UI text between English and Chinese from one shared list of English–Chinese pairs.
 * translate first looks for an exact match in the map for the target language. It then tries
 * templates built from pairs that hold placeholders, and otherwise returns the text unchanged. The
 * maps and templates are built lazily on first use.
 */
package com.daldano.mobile.ui

import kotlin.text.Regex
import kotlin.text.RegexOption

internal object AppCopy {
    private data class Templated(val pattern: Regex, val replacement: String, val order: List<Int>)

    private val entries: List<Pair<String, String>> by lazy { translationEntries() }
    /**
     * The list is reversed so that, when two pairs share a Chinese text, the earlier pair wins.
     */
    private val english: Map<String, String> by lazy { entries.asReversed().associate { it.second to it.first } }
    private val chinese: Map<String, String> by lazy { entries.associate { it.first to it.second } }

    private fun patterns(reverse: Boolean): List<Templated> = entries.mapNotNull { (en, zh) ->
        val source = if (reverse) zh else en
        val target = if (reverse) en else zh
        if (!source.contains("{0}")) return@mapNotNull null
        val tokens = Regex("\\{(\\d+)\\}").findAll(source).toList()
        val pattern = buildString {
            append('^')
            var cursor = 0
            for (token in tokens) {
                append(Regex.escape(source.substring(cursor, token.range.first)))
                append("(.+?)")
                cursor = token.range.last + 1
            }
            append(Regex.escape(source.substring(cursor)))
            append('$')
        }
        // For "Found {1} of {0}", the pattern is ^Found (.+?) of (.+?)$ and the order is [1, 0].
        Templated(Regex(pattern, RegexOption.DOT_MATCHES_ALL), target, tokens.map { it.groupValues[1].toInt() })
    }
    private val toEnglish: List<Templated> by lazy { patterns(true) }
    private val toChinese: List<Templated> by lazy { patterns(false) }

    fun translate(text: String, language: AppLanguage): String {
        val exact = (if (language == AppLanguage.ENGLISH) english else chinese)[text]
        if (exact != null) return exact

        for (templated in (if (language == AppLanguage.ENGLISH) toEnglish else toChinese)) {
            val match = templated.pattern.matchEntire(text) ?: continue
            // Each {n} placeholder takes the group captured where {n} stands in the source.
            return Regex("\\{(\\d+)\\}").replace(templated.replacement) {
                // With order [1, 0], a {0} in the target maps to group 2.
                val group = templated.order.indexOf(it.groupValues[1].toInt()) + 1
                // A placeholder that the source doesn't hold stays as written.
                if (group > 0) match.groupValues[group] else it.value
            }
        }
        // Reached when there is no exact or template match, so the text comes back as given.
        return text
    }
}
