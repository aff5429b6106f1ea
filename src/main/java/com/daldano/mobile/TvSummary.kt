package com.daldano.mobile

/** The connected TV as the screens show it. */
data class TvSummary(
    val title: String,
    val model: String,
    val host: String,
    val serial: String,
    val sdk: Int,
    val release: String,
)
