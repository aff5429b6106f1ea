package com.daldano.mobile

import com.daldano.core.ops.Remote
import com.daldano.core.ops.RemoteKey

/** Sends one key to the TV. */
suspend fun Remote.pressKey(key: RemoteKey) {
    // Exceptions from press are not caught here and reach the caller.
    press(key)
}
