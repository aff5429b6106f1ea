/*
 * Checks ModelMatcher, which ranks debloat lists for a TV by model and brand. Each result has an
 * exact flag, a score and an overlap, which counts how many of the list's packages are installed.
 * match drops lists of another brand and lists with no installed package. score works on a list's
 * title alone when the list has no models, brand or entries.
 */
package com.daldano.core.lists

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelMatcherTest {

    /**
     * Builds a list whose title is the upper-cased id and whose entries all carry the note "note"
     * and an empty group.
     */
    private fun list(id: String, brand: String?, models: List<String>, vararg pkgs: String) = DebloatList(
        id, id.uppercase(), pkgs.map { ListEntry(it, "note", "") }, emptyList(), models, brand, emptySet(), false, false,
    )

    /**
     * Only the model and brand vary, and the brand fills two of the TvInfo fields.
     */
    private fun tv(model: String, brand: String = "TCL") = TvInfo(model, "dev", "prod", brand, brand, 30, "11", "s1")

    private val g06 = list("tcl-g06", "TCL", listOf("G06", "55G06"), "com.tcl.a", "com.tcl.b")
    private val c645 = list("tcl-c645", "TCL", listOf("C645"), "com.tcl.a", "com.tcl.b", "com.tcl.c")
    private val mibox = list("xiaomi-mibox", "Xiaomi", listOf("MIBOX4"), "com.tcl.a")
    private val installed = setOf("com.tcl.a", "com.tcl.b", "com.tcl.c")

    @Test
    fun choosesTheExactListThenTheSimilarOne() {
        // 55G06 appears in g06's models, so g06 comes first and exact. c645 follows as a
        // same-brand list, and the Xiaomi list drops out. The overlap of 2 counts com.tcl.a and
        // com.tcl.b.
        val exact = ModelMatcher.match(tv("55G06"), listOf(c645, mibox, g06), installed = installed)
        assertEquals(listOf(g06, c645), exact.map { it.list })
        assertTrue(exact.first().exact)
        assertEquals(2, exact.first().overlap)

        // 65G06EU does not appear as written, so its score falls in the 80 to 94 band.
        assertTrue(ModelMatcher.match(tv("65G06EU"), listOf(g06), installed = installed).single().score in 80..94)
        // No list for a G07: the G series list of the same brand is the similar one, never exact.
        val similar = ModelMatcher.match(tv("G07"), listOf(c645, g06, mibox), installed = installed).first()
        assertEquals(g06, similar.list)
        assertFalse(similar.exact)
        // Another brand's list, and a list with nothing on the TV, are never chosen.
        assertTrue(ModelMatcher.match(tv("MIBOX4", "Sony"), listOf(mibox), installed = installed).isEmpty())
        // None of g06's packages is in this installed set, so the list is left out.
        assertTrue(ModelMatcher.match(tv("G06"), listOf(g06), installed = setOf("com.other.x")).isEmpty())
    }

    @Test
    fun sourceProfileRecordsScoreByTitleAlone() {
        val record = DebloatList("tcl-c645", "TCL C645", emptyList(), emptyList(), emptyList(), null, emptySet(), false, false)
        // With no models, C645 matching the title scores 100, a size prefix such as 55 costs five
        // points, and an unrelated model stays under 90.
        assertEquals(100, ModelMatcher.score(tv("C645"), record))
        assertEquals(95, ModelMatcher.score(tv("55C645"), record))
        assertTrue(ModelMatcher.score(tv("P725"), record) < 90)
    }
}
