package com.daldano.mobile

/** The remote control. */
data class RemoteState(
    val apps: List<RemoteApp> = emptyList(),
    /** The pinned packages in bar order, or null when none were saved. */
    val pinned: List<String>? = null,
    val loading: Boolean = false,
    val reconnecting: Boolean = false,
    val message: String? = null,
)
