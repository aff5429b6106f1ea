package com.daldano.mobile

/** Whether network debugging is still on after the tidy. */
enum class DebugCheck { OFF, CHECKING, STILL_ON, UNKNOWN }
