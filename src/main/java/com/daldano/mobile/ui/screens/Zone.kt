package com.daldano.mobile.ui.screens

import com.daldano.core.ops.RemoteKey

/**
 * Hit zones of the remote's D-pad; each direction maps to its key, while OK sends no direction key.
 */
private enum class Zone(val key: RemoteKey?) {
    UP(RemoteKey.UP),
    DOWN(RemoteKey.DOWN),
    LEFT(RemoteKey.LEFT),
    RIGHT(RemoteKey.RIGHT),
    /**
     * OK has no key, so callers must handle it separately.
     */
    OK(null),
}
