package com.daldano.mobile.ui.screens

import androidx.compose.ui.geometry.Offset
import com.daldano.core.ops.RemoteKey
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Hit zones of the remote's D-pad; each direction maps to its key, while OK sends no direction key.
 */
internal enum class Zone(val key: RemoteKey?) {
    UP(RemoteKey.UP),
    DOWN(RemoteKey.DOWN),
    LEFT(RemoteKey.LEFT),
    RIGHT(RemoteKey.RIGHT),
    /**
     * OK has no key, so callers must handle it separately.
     */
    OK(null),
}

/**
 * The zone under [offset] on a round pad [width] px across: the inner circle is OK, the ring
 * around it the direction the press leans to most, and outside the pad there is none.
 */
internal fun zoneAt(offset: Offset, width: Int): Zone? {
    val radius = width / 2f
    val dx = offset.x - radius
    val dy = offset.y - radius
    val distance = hypot(dx, dy)
    return when {
        distance > radius -> null
        distance < radius * 0.38f -> Zone.OK
        abs(dx) >= abs(dy) -> if (dx < 0) Zone.LEFT else Zone.RIGHT
        else -> if (dy < 0) Zone.UP else Zone.DOWN
    }
}
