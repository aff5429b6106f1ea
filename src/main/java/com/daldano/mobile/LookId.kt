/*
 * Lists the fixed looks a TV can take, pairing each stored id string with the title and blurb
 * shown to the user.
 */
package com.daldano.mobile

/** The looks a TV can be given. */
enum class LookId(val id: String, val title: String, val blurb: String) {
    /**
     * Unlike the other entries, its id is not its constant name in lower case.
     */
    CLASSIC("default", "Classic", "Black and simple, the way it comes."),
    AURORA("aurora", "Aurora", "A dark night sky with teal and violet light."),
    GLASS("glass", "Glass", "A frosted dock, soft light and a glow in each app's colour."),
    SCENES("scenes", "Scenes", "14 painted landscapes, a new one every hour."),
}
