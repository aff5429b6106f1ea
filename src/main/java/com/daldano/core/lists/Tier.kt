package com.daldano.core.lists

/**
 * How a package earns its place, with the title shown for each tier.
 */
enum class Tier(val title: String) {
    /**
     * Declaration order fixes ordinal and entries order.
     */
    RECOMMENDED("Recommended"),
    YOUR_CALL("Your call"),
    OTHER_TVS("Seen on other TVs"),
    YOURS("Apps you installed"),
    UNLISTED("Not on any list"),
    LOCKED("Kept safe"),
    ;
}
