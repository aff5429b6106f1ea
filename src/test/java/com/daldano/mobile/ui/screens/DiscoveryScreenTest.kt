/*
 * Renders DiscoveryScreen in a finished scan with no TV found and records every ConnectEvent it
 * emits. It opens the connect-by-IP dialog, types an address and presses Connect, then expects
 * exactly one TypedIp event. The window-size system property set for the dialog is cleared after
 * each test.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.ConnectState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class DiscoveryScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Clears the property so later tests get Robolectric's normal window sizing.
     */
    @After fun clearWindowSize() {
        System.clearProperty("robolectric.windowManager.useRequestedSize")
    }

    @Test
    fun anAddressTypedInTheDialogIsConnectedTo() {
        // As in the start: a dialog window gets the size it asks for (else its text field never lets Compose idle).
        System.setProperty("robolectric.windowManager.useRequestedSize", "true")
        val events = mutableListOf<ConnectEvent>()
        // A scan that has finished, no TV, an event sink that records, and a no-op last callback.
        compose.setContent { DiscoveryScreen(ConnectState.Scanning(done = true), null, { events += it }, {}) }
        compose.onNodeWithText("Connect by IP address").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("127.0.0.1")
        compose.onNodeWithText("Connect").performClick()
        // Exactly one event: the typed address, with nothing emitted while the dialog was opened.
        assertEquals(listOf<ConnectEvent>(ConnectEvent.TypedIp("127.0.0.1")), events)
    }
}
