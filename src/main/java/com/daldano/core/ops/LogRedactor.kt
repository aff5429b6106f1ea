package com.daldano.core.ops

/** Hides what identifies a person or a device in text that leaves the phone. */
object LogRedactor {

    private val RULES = listOf(
        Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+") to "<email>",
        Regex("\\b([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}\\b") to "<mac>",
        Regex("\\b(\\d{1,3}\\.){3}\\d{1,3}\\b") to "<ip>",
        Regex("(?i)\\b(serial(?:no)?|ro\\.serialno|ro\\.boot\\.serialno)(\\W+)[A-Za-z0-9]+") to "$1$2<serial>",
        // Serial-like words: 10 to 20 capitals and digits, with at least one of each.
        Regex("\\b(?=[A-Z0-9]*\\d)(?=[A-Z0-9]*[A-Z])[A-Z0-9]{10,20}\\b") to "<serial>",
    )

    fun redact(text: String): String = RULES.fold(text) { acc, (rule, with) -> rule.replace(acc, with) }
}
