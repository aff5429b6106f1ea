/*
 * Loads every list file shipped under src/main/assets/lists through ListCatalog.parse and checks
 * that each one is complete. It then feeds parseList malformed text that must throw
 * IllegalArgumentException. The path is relative, so it resolves against the working directory the
 * tests run in.
 */
package com.daldano.core.lists

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ListCatalogTest {

    @Test
    fun shippedListsLoad() {
        // listFiles gives null for a missing folder, and orEmpty turns that into no files. Sorting
        // by name sets the order that the catalog's ids are compared against.
        val files = File("src/main/assets/lists").listFiles().orEmpty().sortedBy { it.name }
        val catalog = ListCatalog.parse(files.map { it.readText() })
        assertEquals(files.map { it.nameWithoutExtension }, catalog.lists.map { it.id })
        for (list in catalog.lists) {
            assertTrue(list.id, list.entries.isNotEmpty() && list.optional.isNotEmpty() && list.keep.isNotEmpty())
            assertTrue(list.id, (list.entries + list.optional).all { it.note.isNotBlank() && it.group.isNotBlank() })
        }
        val g06 = catalog.lists.single { it.id == "tcl-g06" }
        assertEquals("TCL", g06.brand)
        assertEquals(Group.ADS_TRACKING, Grouping.groupOf(g06.entries.first()))
    }

    @Test
    fun badLinesAreRefused() {
        assertThrows(IllegalArgumentException::class.java) { ListCatalog.parseList("title: no id\n") }
        // These break one rule each: an entries line with only two fields, a keep line that is not
        // a package name, and an unknown section.
        assertThrows(IllegalArgumentException::class.java) { ListCatalog.parseList("id: x\n[entries]\ncom.x.y | ads\n") }
        assertThrows(IllegalArgumentException::class.java) { ListCatalog.parseList("id: x\n[keep]\nrm -rf\n") }
        assertThrows(IllegalArgumentException::class.java) { ListCatalog.parseList("id: x\n[later]\n") }
    }
}
