/*
 * Validates desktop profile JSON text and returns the parsed object, throwing on the first rule it
 * breaks. It caps the text size, demands schema 2, rejects unknown top-level keys and requires the
 * core fields. It then checks each optional collection for count, length, format and duplicates
 * before handing the object to DesktopImages.validate.
 */
package com.daldano.mobile.data

import org.json.JSONObject

fun parseDesktopProfile(text: String): JSONObject {
    require(text.length <= 60_000) { "Profile is too large" }
    val profile = JSONObject(text)
    // get throws if schema is missing. The equality holds only for the integer 2, so a value such
    // as "2" or 2.5 is refused.
    require(profile.get("schema") == 2) { "Unsupported profile" }
    val allowed = setOf("schema", "order", "hidden", "names", "effects", "pinnedSources", "sourceNames", "sourceDevices", "sourceTargets", "folders", "images")
    profile.keys().asSequence().forEach { require(it in allowed) { "Unknown profile field" } }
    listOf("order", "hidden", "names", "effects").forEach { require(profile.has(it)) { "Incomplete profile" } }
    listOf("order", "hidden").forEach { key ->
        if (!profile.has(key)) return@forEach
        val array = profile.getJSONArray(key); require(array.length() <= 500)
        val seen = mutableSetOf<String>()
        for (index in 0 until array.length()) {
            val value = array.get(index)
            // An app key needs a dotted package, a slash and a class part. "org.sample/.Main"
            // passes, "sample/Main" fails for lacking a dot, and a repeated key fails through
            // seen.add.
            require(value is String && value.length <= 256 && value.matches(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+")) && seen.add(value)) { "Invalid app key" }
        }
    }
    listOf("names", "sourceNames").forEach { key ->
        if (!profile.has(key)) return@forEach
        val names = profile.getJSONObject(key); require(names.length() <= 500)
        names.keys().forEach { component ->
            if (key == "names") require(component.matches(Regex("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+/[A-Za-z0-9_.$]+"))) { "Invalid component" }
            val label = names.get(component)
            // Labels must be visible text: no control or invisible format characters
            require(component.length <= 256 && label is String && label.isNotBlank() && label.length <= 60 && label.none { it.isISOControl() || Character.getType(it).toByte() == Character.FORMAT }) { "Invalid name" }
        }
    }
    if (profile.has("pinnedSources")) {
        val array = profile.getJSONArray("pinnedSources")
        require(array.length() <= 100); val seen = mutableSetOf<String>()
        for (index in 0 until array.length()) {
            val key = array.get(index)
            // Pinned source keys are free text but must be non-blank, at most 256 characters and
            // unique.
            require(key is String && key.isNotBlank() && key.length <= 256 && seen.add(key))
        }
    }
    if (profile.has("sourceDevices")) {
        val devices = profile.getJSONObject("sourceDevices"); require(devices.length() <= 100)
        devices.keys().forEach { id ->
            require(id.length <= 256 && devices.get(id) in setOf("playstation", "switch", "xbox", "appletv", "computer")) { "Unknown input device" }
        }
    }
    if (profile.has("sourceTargets")) {
        val targets = profile.getJSONObject("sourceTargets"); require(targets.length() <= 100)
        targets.keys().forEach { id ->
            val value = targets.get(id)
            require(id.length <= 256 && value is String && value.length <= 256) { "Invalid input mapping" }
        }
    }
    // Runs after the key whitelist above, so it only ever sees the allowed top-level fields.
    DesktopImages.validate(profile)
    // A profile without effects counts as "auto". Any value outside the three modes is refused.
    require(profile.optString("effects", "auto") in setOf("auto", "smooth", "full")) { "Invalid effects mode" }
    return profile
}
