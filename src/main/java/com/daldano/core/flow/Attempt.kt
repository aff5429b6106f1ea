package com.daldano.core.flow

/** How one connect or pairing attempt ended. */
enum class Attempt {
    CONNECTED,
    /** The TV showed its Allow prompt and the user chose Deny (or the prompt was dismissed). */
    DENIED,
    /** Nothing answered at the address. */
    UNREACHABLE,
    /** The TV answers on the network but its debugging is off. */
    DEBUGGING_OFF,
    /** Only wireless debugging is on: the TV wants a pairing code first. */
    NEEDS_PAIRING,
    /** Anything else; the message says what. */
    FAILED,
}
