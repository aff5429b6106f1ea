/*
 * Drives MainActivity under Robolectric through its Compose semantics tree. Neither the Compose
 * clock nor the main looper runs by itself here, so the tests move both forward by hand through
 * settle, waitFor and tap. One test switches the language in settings and checks the welcome
 * texts. The other walks the connect flow to the demo TV and into the home organizer. A class-wide
 * setup points the servers property at a closed loopback port before any test and clears it after
 * all of them.
 */
package com.daldano.mobile

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.daldano.mobile.data.Servers
import java.net.ServerSocket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The app as MainActivity starts it, through its Compose tree. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h860dp")
class MainActivityTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** Lets the view model's coroutines and the main looper run for [ms]. */
    private fun settle(ms: Long = 500) {
        // Time moves in 50 ms slices, so ms is rounded down: the default 500 gives ten slices and
        // anything under 50 gives none. Each slice moves both clocks together, and the short real
        // sleep lets background threads make progress.
        repeat((ms / 50).toInt()) {
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    private fun waitFor(text: String, seconds: Long = 20) {
        val until = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
        // A partial match on text or content description ends the wait. The deadline is in real
        // time and is checked before each further 100 ms settle.
        while (compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true)).fetchSemanticsNodes().isEmpty()) {
            check(System.nanoTime() < until) { "\"$text\" did not show" }
            settle(100)
        }
    }

    private fun tap(text: String) {
        // Unlike waitFor, this needs an exact match, and onFirst takes the first match in tree
        // order. A failed scroll is ignored, because a node outside any scrolling parent cannot
        // scroll.
        val node = compose.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }

    @Test
    fun welcomeIsInEnglishAndInChineseOnceSettingsSwitchIt() {
        settle()
        compose.onNodeWithText("Your TV, in your hands.").assertExists()
        compose.onNodeWithText("Connect your TV").assertExists()
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
        tap("简体中文")
        // The dispatcher's back press leaves the settings screen, as the device back button would.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        settle()
        compose.onNodeWithText("让电视，尽在掌握。").assertExists()
        compose.onNodeWithText("连接电视").assertExists()
        // No node still reads the English label, so the text was replaced, not just joined by the
        // Chinese one.
        assertEquals(0, compose.onAllNodes(hasText("Connect your TV")).fetchSemanticsNodes().size)
    }

    @Test
    fun theDesktopOrganizerReadsTheDemoTvsLayout() {
        settle()
        tap("Connect your TV")
        tap("My TV is ready")
        waitFor("Demo TV (no real TV)")
        tap("Demo TV (no real TV)")
        waitFor("Organize Home")
        tap("Organize Home")
        // The demo TV answers the organizer once the home preview is on it.
        waitFor("Install and open DaldaNo Home preview")
        tap("Install and open DaldaNo Home preview")
        // The grid, the effect choice and the TV's note show only once its layout has been read.
        waitFor("Hold and drag a tile to reorder")
        compose.onNodeWithText("Read back from TV.").assertExists()
        compose.onNodeWithText("• Auto").assertExists()
        compose.onNodeWithText("TV currently uses full focus scaling.").assertExists()
    }

    companion object {
        /** The start-up update check goes to a closed loopback port, not to the update host named in the code. */
        @BeforeClass @JvmStatic
        fun noPublicServers() {
            // ServerSocket(0) binds a free port and use closes it again, so nothing listens on the
            // port the property names.
            System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        }

        @AfterClass @JvmStatic
        fun clearServers() {
            System.clearProperty(Servers.PROPERTY)
        }
    }
}
