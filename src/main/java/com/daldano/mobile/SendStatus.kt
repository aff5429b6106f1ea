package com.daldano.mobile

/** Where a file send stands. */
enum class SendStatus { WAITING, SENDING, SENT, NO_SPACE, FAILED, CANCELLED }
