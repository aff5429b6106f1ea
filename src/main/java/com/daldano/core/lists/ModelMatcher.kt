package com.daldano.core.lists

/**
 * Picks the debloat list for a TV: the list written for its model when
 * there is one, else the most similar list of its brand.
 */
object ModelMatcher {

    /** [overlap]: how many of the list's packages are on the TV. [exact]: written for this model. */
    data class Match(val list: DebloatList, val score: Int, val overlap: Int, val exact: Boolean)

    /** Lists that fit the TV and have something on it, best first. */
    fun match(info: TvInfo, lists: List<DebloatList>, installed: Set<String>): List<Match> =
        lists.map { list ->
            val score = score(info, list)
            val overlap = (list.entries + list.optional).map { it.pkg }.distinct().count { it in installed }
            Match(list, score, overlap, score >= 95 && !list.generic)
        }
            .filter { it.score > 0 && it.overlap > 0 }
            .sortedWith(
                compareByDescending<Match> { it.score }
                    .thenByDescending { it.overlap }
                    .thenByDescending { it.list.verified },
            )

    /**
     * 0..100: 100 when the TV's model, device or product is one of the list's
     * model names, or a word of its title or id; 95 for the same model in another
     * screen size ("55G06" and "G06"); 80 when one holds the other
     * (a region suffix: "G06EU" and "G06"); 60 for the same series (same letters,
     * other digits: "G07" and "G06"); 40 for any list of the TV's brand.
     */
    fun score(tv: TvInfo, list: DebloatList): Int {
        val brand = list.brand?.let(::norm)
        val tvBrands = setOf(norm(tv.brand), norm(tv.manufacturer)) - ""
        // A list for another brand never fits, whatever its model names.
        if (brand != null && brand !in tvBrands) return 0
        val names = setOf(norm(tv.model), norm(tv.device), norm(tv.product)).filter { it.length >= 2 }
        val words = (list.models.map(::norm) + words(list.title) + words(list.id)).filter { it.length >= 2 } - tvBrands
        // Bare numbers (an Android version in a title) say nothing about the model.
        val modelWords = words.filter { w -> w.any { it.isLetter() } && w.any { it.isDigit() } || w in list.models.map(::norm) }
        return when {
            list.generic -> if (brand != null) 40 else 0
            names.any { it in modelWords } -> 100
            names.any { n -> modelWords.any { w -> sized(w).isNotEmpty() && sized(w) == sized(n) } } -> 95
            names.any { n -> modelWords.any { w -> w.length >= 3 && (w in n || n in w) } } -> 80
            names.any { n -> modelWords.any { w -> series(w) != "" && series(w) == series(n) } } -> 60
            brand != null -> 40
            else -> 0
        }
    }

    /** The model name without its screen size: "55c645" gives "c645". */
    private fun sized(name: String) = name.trimStart { it.isDigit() }

    private fun norm(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    private fun words(s: String) = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

    /** The letters of a model name without its size prefix and digits: "55c645" gives "c". */
    private fun series(name: String) = name.trimStart { it.isDigit() }.takeWhile { it.isLetter() }
}
