package com.daldano.core.lists

/** What a listed app does, as the review groups it. */
enum class Group(val title: String) {
    ADS_TRACKING("Ads and tracking"),
    UPDATES("Updates"),
    PRELOADED("Came with the TV"),
    STREAMING("Streaming apps"),
    VOICE("Voice"),
    CASTING("Casting"),
}
