package com.daldano.core.lists

import com.daldano.core.ops.AppFacts

/** How the full app list is searched, split into sections and totted up. */
object AllAppsView {

    /** [removable] rows show at once; [more] (unlisted and locked ones) behind "Show more". */
    data class Section(
        val origin: Origin,
        val title: String,
        val removable: List<AppRow>,
        val more: List<AppRow>,
    ) {
        val all: List<AppRow> get() = removable + more
        val size: Int get() = removable.size + more.size
    }

    data class Savings(val ramMb: Int, val storageMb: Int)

    /** Rows whose name or package holds [query], ignoring case; a blank query keeps them all. */
    fun search(rows: List<AppRow>, query: String): List<AppRow> {
        val q = query.trim()
        if (q.isEmpty()) return rows
        return rows.filter { it.label.contains(q, ignoreCase = true) || it.pkg.contains(q, ignoreCase = true) }
    }

    /** One section per origin that has rows; the heaviest removable apps first within a tier. */
    fun sections(rows: List<AppRow>, facts: Map<String, AppFacts>): List<Section> =
        Origin.entries.mapNotNull { origin ->
            val mine = rows.filter { it.origin == origin }
            if (mine.isEmpty()) return@mapNotNull null
            val (removable, more) = mine.partition { !it.locked && it.tier != Tier.UNLISTED }
            Section(
                origin = origin,
                title = origin.title,
                removable = removable.sortedWith(
                    compareBy<AppRow> { it.tier.ordinal }.thenByDescending { weight(facts[it.pkg]) }.thenBy { it.label.lowercase() },
                ),
                more = more.sortedWith(compareBy<AppRow> { it.locked }.thenBy { it.label.lowercase() }),
            )
        }

    /** What turning off the [selected] apps frees, as far as the facts tell. */
    fun savings(selected: Set<String>, facts: Map<String, AppFacts>): Savings {
        val picked = selected.mapNotNull { facts[it] }
        return Savings(picked.sumOf { it.ramMb }, picked.sumOf { storage(it) })
    }

    private fun storage(f: AppFacts) = f.appMb + f.dataMb + f.cacheMb

    private fun weight(f: AppFacts?) = if (f == null) 0 else f.ramMb + storage(f)
}
