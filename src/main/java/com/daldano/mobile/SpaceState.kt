package com.daldano.mobile

import com.daldano.core.ops.Storage

/** The free-space card. */
data class SpaceState(
    val loading: Boolean = true,
    val clearing: Boolean = false,
    /** MB freed so far by a running clear. */
    val progressMb: Int = 0,
    val storage: Storage? = null,
    /** The apps holding the most cache, in MB. */
    val topCache: List<Pair<String, Int>> = emptyList(),
    /** True when the cache figure is an estimate still to be cleared. */
    val estimated: Boolean = false,
    val message: RestoreUi.Finished? = null,
)
