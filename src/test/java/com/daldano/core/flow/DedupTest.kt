package com.daldano.core.flow

import org.junit.Assert.assertEquals
import org.junit.Test

class DedupTest {

    @Test
    fun oneEntryPerHostAndKnownTvsFirst() {
        val a = FoundTv("10.0.0.2", name = "Bedroom")
        val b = FoundTv("10.0.0.3")
        var list = Dedup.add(Dedup.add(emptyList(), a, setOf("10.0.0.9")), b, setOf("10.0.0.9"))
        // A second report of a host fills in what it knows and keeps the entry's place.
        list = Dedup.add(list, FoundTv("10.0.0.2", tlsPort = 41000), setOf("10.0.0.9"))
        assertEquals(listOf(a.copy(tlsPort = 41000), b), list)
        val known = FoundTv("10.0.0.9", paired = true)
        assertEquals(listOf(known, a.copy(tlsPort = 41000), b), Dedup.add(list, known, setOf("10.0.0.9")))
    }
}
