package com.daldano.core.lists

/** Where an app on the TV came from. */
enum class Origin(val title: String) {
    YOURS("Apps you installed"),
    TV("Came with the TV"),
}
