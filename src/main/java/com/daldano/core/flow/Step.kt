package com.daldano.core.flow

/**
 * The screens of the wizard. Their lowercased names are also the
 * analytics screen names, so an entry is never renamed.
 */
enum class Step {
    WELCOME,
    GET_READY,
    UNSUPPORTED,
    CONNECT,
    HUB,
    REVIEW,
    TIDYING,
    HOME_SCREEN,
    DONE,
    CHECK,
    RESCUE,
    REMOTE,
    SEND_FILES,
    APPS,
    ADS,
    SPACE,
}
