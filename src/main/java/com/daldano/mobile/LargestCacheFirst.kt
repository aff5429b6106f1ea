package com.daldano.mobile

import com.daldano.core.ops.AppFacts

import java.util.Comparator

/** Orders app entries by cache size, largest first. */
internal inline fun largestCacheFirst() =
    Comparator<Map.Entry<String, AppFacts>> { a, b ->
        compareValues(b.value.cacheMb, a.value.cacheMb)
    }
