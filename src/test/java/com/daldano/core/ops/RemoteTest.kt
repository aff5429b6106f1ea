/*
 * Checks Remote: key presses reach the fake's input as KEYCODE names, typed text arrives as a
 * single text: entry, and launching an app focuses its component.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteTest {

    @Test
    fun keysTextAndAppsReachTheTv() = runTest {
        val tv = FakeTv.tclG06()
        val remote = Remote(tv)
        remote.press(RemoteKey.UP)
        remote.press(RemoteKey.VOLUME_DOWN)
        // The accent can't be typed and is left out.
        remote.type("it's café")
        assertEquals(listOf("KEYCODE_DPAD_UP", "KEYCODE_VOLUME_DOWN", "text:it's caf"), tv.input)
        val netflix = remote.apps().single { it.pkg == "com.netflix.ninja" }
        remote.launch(netflix)
        assertEquals(netflix.component, tv.focused)
        // unsupported flags the accented letter but accepts plain letters, digits and a space.
        assertTrue(TextInput.unsupported("café") && !TextInput.unsupported("cafe 1"))
        remote.close()
    }
}
