package com.daldano.core.lists

/**
 * What can be turned off on one TV model (or, when [generic], on any TV
 * of its brand). [entries] are picked by default, [optional] are offered
 * unpicked, and [keep] is never touched on this model.
 */
class DebloatList(
    val id: String,
    val title: String,
    val entries: List<ListEntry>,
    val optional: List<ListEntry>,
    /** Model, device and product names the list was written for. */
    val models: List<String>,
    val brand: String?,
    val keep: Set<String>,
    /** Written for a whole brand or platform, not for one model: never an exact match. */
    val generic: Boolean,
    /** Tried on a real TV of this model; wins over an untried list that scores the same. */
    val verified: Boolean,
)
