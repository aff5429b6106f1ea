/*
 * Checks LauncherLook, which writes a look's config JSON, wallpapers and a revision stamp into the
 * launcher's config folder on the TV. The dock written first is kept in the new config, and the
 * revision is the stubbed clock value, 42.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LauncherLookTest {

    @Test
    fun putsALookAndReadsItBack() = runTest {
        val tv = FakeTv.tclG06()
        val look = LauncherLook(tv, clock = { 42L })
        look.writeDock(listOf("com.netflix.ninja"))
        val jpeg = byteArrayOf(1, 2, 3)
        val files = LookFiles("calm", "{\"accent\": \"blue\"}", wallpaper = jpeg, wallpapers = listOf("a.jpg" to jpeg))
        assertTrue(look.apply(files))

        // The config is read back through the same command the launcher setup uses and parsed as a
        // JSON object.
        val config = Json.parseToJsonElement(tv.run(Commands.lookReadConfig("com.daldano.tv"))).jsonObject
        assertEquals(JsonPrimitive("blue"), config["accent"])
        // The dock saved on the TV survives the new look.
        assertEquals("[\"com.netflix.ninja\"]", config["dock_apps"].toString())
        val dir = Commands.configDir("com.daldano.tv")
        // The main wallpaper goes to wallpaper.jpg, and each named one goes into a wallpapers
        // folder under its own name.
        assertArrayEquals(jpeg, tv.pull("$dir/wallpaper.jpg"))
        assertArrayEquals(jpeg, tv.pull("$dir/wallpapers/a.jpg"))
        assertEquals("42", tv.pull("$dir/theme_revision").decodeToString())
    }
}
