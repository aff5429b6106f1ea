/*
 * Checks that a desktop profile built by hand (schema 2, one ordered activity, empty hidden list
 * and names, effects "auto") still parses once a folder is created and that activity is assigned
 * to it.
 */
package com.daldano.mobile.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DesktopFoldersTest {
    @Test
    fun aProfileWithACreatedFolderPassesValidation() {
        val profile = JSONObject().put("schema", 2).put("order", JSONArray().put("com.a/.Main"))
            .put("hidden", JSONArray()).put("names", JSONObject()).put("effects", "auto")
        val id = DesktopFolders.create(profile, "Games")
        DesktopFolders.assign(profile, "com.a/.Main", id)
        assertTrue(DesktopFolders.isFolder(id))
        // The test passes as long as this parse does not throw; its result is not checked.
        parseDesktopProfile(profile.toString())
    }
}
