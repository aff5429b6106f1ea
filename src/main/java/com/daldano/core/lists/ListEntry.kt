package com.daldano.core.lists

/** One package on a debloat list, why it is there, and its group's name (see [Group]). */
data class ListEntry(val pkg: String, val note: String, val group: String)
