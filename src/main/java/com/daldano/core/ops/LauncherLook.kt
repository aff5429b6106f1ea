package com.daldano.core.ops

import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.PackageName
import com.daldano.core.lists.SourceProfiles
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Applies a look (config, wallpaper, wallpapers, captions) to the bundled launcher.
 * Files are staged on the TV and then copied into the launcher's configuration.
 */
class LauncherLook(
    private val tv: TvShell,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val pkg = HomeApp.DALDANO.pkg

    /**
     * Writes the config first; the revision is the last put, after which the launcher
     * is restarted. Returns whether the TV reported the restart.
     */
    suspend fun apply(look: LookFiles): Boolean {
        val mk = tv.run(Commands.makeConfigDir(pkg))
        if ("ok" !in Parse.lines(mk)) return false
        // Preserve the dock already saved on the TV.
        val current = currentConfig()
        put("config.json", merged(look.config, dock(current), current).toByteArray())
        // Without a wallpaper the old file is deleted so an earlier look's image does not remain.
        look.wallpaper?.let { put("wallpaper.jpg", it) } ?: tv.run(Commands.lookDelete(pkg, "wallpaper.jpg"))
        // Earlier wallpapers are cleared before the new ones are pushed.
        tv.run(Commands.lookClearWallpapers(pkg))
        look.wallpapers.forEach { (name, bytes) -> put("wallpapers/$name", bytes) }
        look.captions?.let { put("wallpapers/captions.txt", it) }
            ?: tv.run(Commands.lookDelete(pkg, "wallpapers/captions.txt"))
        // The revision is written only after every other file, so it marks a finished look;
        // clock() returning 42 stores the bytes "42".
        put("theme_revision", clock().toString().toByteArray())
        val reply = tv.run(Commands.restartLook(pkg))
        return "restarted" in Parse.lines(reply)
    }

    suspend fun writeDock(dockApps: List<String>) {
        val mk = tv.run(Commands.makeConfigDir(pkg))
        if ("ok" !in Parse.lines(mk)) return
        val doc = currentConfig().toMutableMap()
        doc.putAll(Json.parseToJsonElement(Commands.dockConfig(dockApps)).jsonObject)
        val bytes = JsonObject(doc).toString().toByteArray()
        put("config.json", bytes)
        put("theme_revision", clock().toString().toByteArray())
    }

    private suspend fun put(name: String, bytes: ByteArray) {
        tv.push(bytes, Commands.lookStage(name))
        tv.run(Commands.lookPut(pkg, name))
        // Read config.json back; never report success when the saved file differs.
        if (name == "config.json" && currentConfig() != Json.parseToJsonElement(String(bytes)).jsonObject)
            // This throws IllegalStateException, so apply and the other writers stop before
            // writing the revision or restarting.
            error("The TV did not save the launcher configuration")
    }

    /**
     * Writes `input.*` keys only after reading the current config; the rest of the
     * config and the saved dock array are written by [apply]/[writeDock].
     */
    suspend fun configureSources(profile: String?) {
        if (profile == null) return
        val routing = SourceProfiles.routing(Json.parseToJsonElement(profile).jsonObject)
        if (routing.isEmpty()) return
        if ("ok" !in Parse.lines(tv.run(Commands.makeConfigDir(pkg))))
            error("Cannot prepare input configuration")
        val current = currentConfig()
        // Fill routing keys only where the TV has none: existing values win.
        val doc = routing.toMutableMap().apply { putAll(current) }
        // An unchanged config skips both writes, so the revision is not bumped.
        if (doc == current) return
        val bytes = JsonObject(doc).toString().toByteArray()
        put("config.json", bytes)
        put("theme_revision", clock().toString().toByteArray())
    }

    private suspend fun currentConfig(): JsonObject {
        // The reply carries the config base64-encoded; without that marker the trimmed
        // reply itself is parsed.
        val reply = tv.run(Commands.lookReadConfig(pkg)).trim()
        // A marker with nothing after it decodes to an empty string, which yields an empty object
        // below.
        val raw = Regex("config_base64=([A-Za-z0-9+/=]*)").find(reply)?.groupValues?.get(1)
            ?.let { Base64.getDecoder().decode(it).decodeToString() }
            ?: reply
        return if (raw.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw).jsonObject
    }

    companion object {
        fun merged(config: String, dock: List<String>, current: JsonObject = JsonObject(emptyMap())): String {
            // A look config that is not a JSON object, or cannot be parsed, becomes an empty
            // object instead of failing.
            val doc = runCatching { Json.parseToJsonElement(config).jsonObject }
                .getOrDefault(JsonObject(emptyMap()))
                .toMutableMap()
            // Routing keys from the current config always win over the look file.
            doc.putAll(SourceProfiles.routing(current))
            // The TV's dock replaces any dock_apps in the look file, and an empty dock removes
            // that key.
            if (dock.isNotEmpty()) doc["dock_apps"] = JsonArray(dock.map(::JsonPrimitive))
            else doc.remove("dock_apps")
            // Editable-home keys default to true when missing.
            for (key in Commands.EDITABLE_HOME) doc.putIfAbsent(key, JsonPrimitive(true))
            // Compact JSON with a trailing newline.
            return JsonObject(doc).toString() + "\n"
        }
    }

    /**
     * A missing or non-array dock_apps gives an empty list; entries that are not primitives or
     * fail PackageName.isValid are dropped.
     */
    private fun dock(config: JsonObject): List<String> =
        (config["dock_apps"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.content }
            .filter(PackageName::isValid)
}
