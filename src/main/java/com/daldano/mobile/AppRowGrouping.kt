package com.daldano.mobile

import com.daldano.core.lists.AppRow

import kotlin.collections.Grouping

/** A [Grouping] view over an [Iterable] of [AppRow]s keyed by `tier`. */
class AppRowGrouping(private val source: Iterable<AppRow>) : Grouping<AppRow, Any?> {
    /**
     * Each grouping operation asks for a new iterator, so the source must be re-iterable.
     */
    override fun sourceIterator(): Iterator<AppRow> = source.iterator()
    /**
     * Rows with equal tiers share one group.
     */
    override fun keyOf(element: AppRow): Any? = element.tier
}
