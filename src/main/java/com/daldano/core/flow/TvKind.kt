package com.daldano.core.flow

/** The answer to "Which kind of TV?"; once connected, what the TV says it is. */
enum class TvKind { ANDROID_TV, FIRE_TV, SAMSUNG_LG, NOT_SURE }
