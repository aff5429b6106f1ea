/*
 * Edits a profile JSONObject in place to manage app folders. A "folders" object maps each
 * generated folder id to a name and an "apps" array, and the "order", "hidden" and "names" entries
 * also refer to ids. create adds a folder and appends its id to "order". assign removes an app
 * from every folder and from "hidden", then adds it to the target folder. dissolve strips an id
 * from all four entries.
 */
package com.daldano.mobile.data

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object DesktopFolders {
    const val ROOT = "com.daldano.tv"
    private val uuidId = Regex("com\\.daldano\\.tv/Folder\\.[a-f0-9]{32}")

    fun isFolder(id: String) = id.matches(uuidId)

    fun create(profile: JSONObject, name: String): String {
        require(name.isNotBlank() && name.length <= 60)
        // Removing the dashes leaves 32 lowercase hex digits, so the new id satisfies isFolder.
        val folderId = "$ROOT/Folder.${UUID.randomUUID().toString().replace("-", "")}"
        val folders = profile.optJSONObject("folders") ?: JSONObject().also { profile.put("folders", it) }
        require(folders.length() < 30) { "Up to 30 folders" }
        folders.put(folderId, JSONObject().put("name", name.trim()).put("apps", JSONArray()))
        profile.getJSONArray("order").put(folderId)
        return folderId
    }

    fun assign(profile: JSONObject, app: String, target: String?) {
        require(!app.startsWith("$ROOT/")) { "Only apps can go into folders" }
        val folders = profile.getJSONObject("folders")
        require(target == null || folders.has(target))
        folders.keys().forEach { folderId ->
            val folder = folders.getJSONObject(folderId)
            val values = folder.getJSONArray("apps").values().filter { it != app }.toMutableList()
            if (folderId == target) {
                // The count is taken after app is removed, so assigning an app to the full folder
                // it already sits in still passes.
                require(values.size < 100)
                values += app
            }
            folder.put("apps", JSONArray(values))
        }
        val hidden = profile.getJSONArray("hidden").values().filter { it != app }
        profile.put("hidden", JSONArray(hidden))
    }

    fun dissolve(profile: JSONObject, id: String) {
        profile.getJSONObject("folders").remove(id)
        profile.getJSONObject("names").remove(id)
        listOf("order", "hidden").forEach { key ->
            val values = profile.getJSONArray(key).values().filter { it != id }
            profile.put(key, JSONArray(values))
        }
    }

    private fun JSONArray.values() = (0 until length()).map { getString(it) }
}
