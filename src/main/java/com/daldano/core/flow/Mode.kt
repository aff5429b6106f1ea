package com.daldano.core.flow

/**
 * What the user came to do: tidy the TV, put back what was turned off,
 * or only switch the home screen.
 */
enum class Mode { CLEAN, RESTORE, SWITCH }
