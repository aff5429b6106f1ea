package com.daldano.core.lists

/** An app the review offers to turn off; [optional] ones start unpicked. */
data class Candidate(
    val pkg: String,
    val label: String,
    val note: String,
    val group: Group,
    val selected: Boolean,
    val optional: Boolean,
)
