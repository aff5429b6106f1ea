/*
 * Serializable record describing one television, its network host and a last-seen value.
 */
package com.daldano.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class KnownTv(
    val serial: String,
    val title: String,
    val model: String,
    val host: String,
    val lastSeen: Long,
)
