/*
 * Checks RemoteBar, which picks the apps shown on the remote's bar from the installed apps and a
 * saved pin list, where null means nothing was saved. Netflix and Plex are pinned by default only
 * when nothing was saved; an empty saved list pins nothing.
 */
package com.daldano.core.lists

import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteBarTest {
    /**
     * Twenty plain apps, more than the bar's maximum of twelve.
     */
    private val others = (1..20).map { "app.$it" }

    @Test
    fun nothingSavedPinsTheInstalledDefaultsButAnEmptySaveDoesNot() {
        val installed = others + listOf("com.plexapp.android", "com.netflix.ninja")
        assertEquals(listOf("com.netflix.ninja", "com.plexapp.android"), RemoteBar.pinned(installed, null))
        assertEquals(emptyList<String>(), RemoteBar.pinned(installed, emptyList()))
        // order puts the pins first and then the remaining apps in installed order.
        assertEquals(listOf("com.netflix.ninja", "com.plexapp.android", "app.1"), RemoteBar.order(installed, null).take(3))
    }

    @Test
    fun theBarShowsBetweenSixAndTwelveApps() {
        // The saved "gone" is not installed and is dropped, and the single pin is filled up from
        // the other apps to six.
        assertEquals(others.take(6), RemoteBar.bar(others, listOf("app.1", "gone")))
        // Fifteen pins are cut to twelve.
        assertEquals(others.take(12), RemoteBar.bar(others, others.take(15)))
        assertEquals(others.take(8), RemoteBar.bar(others, others.take(8)))
        // With only two apps installed, the bar shows two, so six is a floor only when enough apps
        // exist.
        assertEquals(listOf("a", "b"), RemoteBar.bar(listOf("a", "b"), null))
    }

    @Test
    fun toggleAndMoveKeepThePins() {
        assertEquals(listOf("app.1", "app.3"), RemoteBar.toggle(others, listOf("app.1", "app.2", "app.3"), "app.2"))
        assertEquals(listOf("app.1", "app.4"), RemoteBar.toggle(others, listOf("app.1"), "app.4"))
        // move puts app.1 at index 2 and shifts the others forward.
        assertEquals(listOf("app.2", "app.3", "app.1"), RemoteBar.move(others, listOf("app.1", "app.2", "app.3"), "app.1", 2))
        assertEquals(listOf("app.1", "app.2"), RemoteBar.move(others, listOf("app.1", "app.2"), "app.2", 1))
    }
}
