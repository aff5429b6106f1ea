/*
 * Renders HubScreen with no TV, three tidied apps and no screen image. Each callback under test
 * appends a tag, and the order of the tags shows what the hub called and when. The tiles are
 * scrolled into view before they are tapped.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun eachToolTileOpensItsTool() {
        val opened = mutableListOf<String>()
        compose.setContent {
            HubScreen(
                tv = null, tidiedCount = 3, isFireTv = false,
                onTidy = { opened += "tidy" }, onRemote = {}, onFiles = {}, onSetHome = {}, onRescue = {},
                onGoDevices = {}, onCheckup = { opened += "check" }, onClearSpace = {}, onBlockAds = {},
                onManageApps = {}, onDesktop = {}, onGoAppsAndFiles = {}, onOpenSettings = {},
                screen = null, onRefreshScreen = { opened += "screen" },
            )
        }
        // The tidy tile's label comes from tidiedCount, which is 3.
        compose.onNodeWithText("3 disabled").performScrollTo().performClick()
        compose.onNodeWithText("Check my TV").performScrollTo().performClick()
        // "screen" comes first: with no screen image, the hub asks for a refresh on its own before
        // either tap.
        assertEquals(listOf("screen", "tidy", "check"), opened)
    }
}
