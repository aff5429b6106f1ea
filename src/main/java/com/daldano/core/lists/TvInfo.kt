package com.daldano.core.lists

/**
 * Facts this device reports about itself.
 */
data class TvInfo(
    val model: String,
    val device: String,
    val product: String,
    val brand: String,
    val manufacturer: String,
    val sdk: Int,
    val release: String,
    val serial: String,
) {
    /** Capitalised brand and model, skipping blanks and a model that repeats the brand. */
    val displayName: String
        get() {
            val cappedBrand = brand.replaceFirstChar { it.uppercase() }
            // The comparison ignores case and the capitalised brand is kept. Brand "sony" with
            // model "SONY" gives "Sony", but model "KD-55" gives "Sony KD-55".
            return listOf(cappedBrand, model).filter { it.isNotBlank() }.distinctBy { it.lowercase() }.joinToString(" ")
        }
}
