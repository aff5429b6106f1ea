package com.daldano.core.ops

/**
 * The files of one look: the launcher config JSON, an optional wallpaper, the rotating
 * wallpapers as (file name, bytes) and their captions.
 */
data class LookFiles(
    val id: String,
    val config: String,
    val wallpaper: ByteArray? = null,
    val wallpapers: List<Pair<String, ByteArray>> = emptyList(),
    val captions: ByteArray? = null,
)
