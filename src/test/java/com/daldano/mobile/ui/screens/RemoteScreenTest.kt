/*
 * Taps the remote's directional pad and records the keys RemoteScreen sends. A tap in the centre
 * is OK and a tap near the top edge is a direction.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import com.daldano.core.ops.RemoteKey
import com.daldano.mobile.RemoteState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun dPadTapsSendOkInTheCentreAndADirectionAtTheEdge() {
        val pressed = mutableListOf<RemoteKey>()
        compose.setContent {
            RemoteScreen(
                RemoteState(), "TV", { pressed += it }, {}, {}, {}, {}, {}, { _, _ -> }, {},
            )
        }
        val pad = compose.onNodeWithContentDescription("Directional keys")
        pad.performTouchInput { down(center); up() }
        // Centred horizontally and 10% of the way down, this tap falls in the top edge, which is
        // UP.
        pad.performTouchInput { down(Offset(centerX, height * 0.1f)); up() }
        // Lets the composition settle so both presses have been delivered before the check.
        compose.waitForIdle()
        assertEquals(listOf(RemoteKey.OK, RemoteKey.UP), pressed)
    }
}
