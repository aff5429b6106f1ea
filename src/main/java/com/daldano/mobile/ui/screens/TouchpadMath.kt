package com.daldano.mobile.ui.screens

import com.daldano.core.ops.RemoteKey

import kotlin.math.abs

/**
 * Turns a continuous finger drag into discrete remote steps. Movement is accumulated, and each
 * completed `step` of travel on the dominant axis fires one key, keeping the remainder on that
 * axis and clearing the other one.
 */
class TouchpadMath(private val step: Float) {
    private var accumX = 0f
    private var accumY = 0f

    init {
        // A zero or negative step would keep the loop below from ever ending.
        require(step > 0f)
    }

    /** Feed a drag delta (px); returns the steps it produced, in order. */
    fun drag(dx: Float, dy: Float): List<RemoteKey> {
        accumX += dx
        accumY += dy
        // Created only when a key fires, so small drags allocate nothing.
        var out: MutableList<RemoteKey>? = null
        // One delta can fire several keys: with step 10, drag(25, 3) gives RIGHT, RIGHT and leaves
        // accumX 5, accumY 0.
        while (maxOf(abs(accumX), abs(accumY)) >= step) {
            val key: RemoteKey
            // Ties go to the horizontal axis.
            if (abs(accumX) >= abs(accumY)) {
                key = if (accumX > 0) RemoteKey.RIGHT else RemoteKey.LEFT
                accumX -= if (accumX > 0) step else -step
                accumY = 0f
            } else {
                key = if (accumY > 0) RemoteKey.DOWN else RemoteKey.UP
                accumY -= if (accumY > 0) step else -step
                accumX = 0f
            }
            (out ?: mutableListOf<RemoteKey>().also { out = it }).add(key)
        }
        return out ?: emptyList()
    }

    /** Start a new gesture; drop any sub-step remainder so it can't leak into the next one. */
    fun reset() {
        accumX = 0f
        accumY = 0f
    }
}
