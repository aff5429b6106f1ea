package com.daldano.mobile

/** What the home step offers after a problem. */
enum class HomeAction { RETRY, CONFIRM_REBOOT, COMPAT_HANDOVER, TURN_OFF_SETUP_APP, REPLACE_COPY }
