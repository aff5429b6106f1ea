// Stand-in for the companion TV app's desktop receiver (com.daldano.tv/.DesktopReceiver, a separate
// program): it answers the read, save and undo broadcasts DesktopClient sends, keeping the layout
// it is sent and the ones before it for undo.
package com.daldano.stubs

import com.daldano.core.lists.AppLabels
import com.daldano.core.testing.FakeTv
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Parses a shell broadcast command by regex for its operation, revision and Base64 payload; a save
 * or undo is taken only when the revision matches the current one, pushes or pops the stack of
 * earlier layouts and bumps the revision. Each reply, even to a read, is the envelope in Base64,
 * with launchable apps and HDMI inputs read from the FakeTv's shell output.
 */
class CompanionDesktop(private val tv: FakeTv) {
    private var revision = 0
    private var config: JsonObject = Json.parseToJsonElement(
        """{"schema":2,"order":[],"hidden":[],"names":{},"effects":"auto"}""",
    ).jsonObject
    private val earlier = ArrayDeque<JsonObject>()

    /** The broadcast's reply, or null when [command] is not for the receiver or the app is not installed. */
    @Synchronized
    fun answer(command: String): String? {
        if (!command.startsWith(BROADCAST) || "com.daldano.tv" !in tv.installed) return null
        val operation = Regex("--es operation (\\w+)").find(command)?.groupValues?.get(1)
        val asked = Regex("--ei revision (-?\\d+)").find(command)?.groupValues?.get(1)?.toInt() ?: -1
        val payload = Regex("--es payload '([A-Za-z0-9+/=]+)'").find(command)?.groupValues?.get(1)
        val error = when (operation) {
            "read" -> null
            "save" -> when {
                asked != revision -> "revision $asked is not the TV's revision $revision"
                else -> when (val sent = runCatching { Json.parseToJsonElement(String(Base64.getDecoder().decode(payload))).jsonObject }
                    .getOrNull()?.takeIf { it["schema"] == JsonPrimitive(2) }) {
                    null -> "not a schema 2 profile"
                    else -> { earlier.addLast(config); config = sent; revision++; null }
                }
            }
            "undo" -> when {
                asked != revision -> "revision $asked is not the TV's revision $revision"
                earlier.isEmpty() -> "nothing to undo"
                else -> { config = earlier.removeLast(); revision++; null }
            }
            else -> "unknown operation $operation"
        }
        val result = error?.let { "DALDANO_ERROR:$it" } ?: ("DALDANO1:" + Base64.getEncoder().encodeToString(envelope().toByteArray()))
        return "Broadcasting: Intent { flg=0x400000 cmp=com.daldano.tv/.DesktopReceiver (has extras) }\n" +
            "Broadcast completed: result=-1, data=\"$result\"\n"
    }

    /** The layout with the TV's launchable apps and its inputs, as the receiver reports them. */
    private fun envelope(): String {
        val launchable = runBlocking { tv.run(LEANBACK) }.lines().map { it.trim() }.filter { '/' in it && ' ' !in it }
        val inputs = runBlocking { tv.run("dumpsys tv_input") }.lines().map { it.trim() }
            .filter { it.endsWith(")") && "/HW" in it && it.contains(": TvInputState") }.map { it.substringBefore(':') }
        return buildJsonObject {
            put("protocol", 1)
            put("ok", true)
            put("backend", "daldano")
            put("revision", revision)
            put("config", config)
            put("canUndo", earlier.isNotEmpty())
            put("smooth", config["effects"] == JsonPrimitive("smooth"))
            put("capabilities", JsonArray(listOf(JsonPrimitive("folders"), JsonPrimitive("images"))))
            put("apps", JsonArray(launchable.map { c -> buildJsonObject { put("id", c); put("label", AppLabels.label(c.substringBefore('/'))) } }))
            put("sources", JsonArray(inputs.mapIndexed { i, id -> buildJsonObject { put("id", id); put("label", "HDMI ${i + 1}") } }))
        }.toString()
    }

    private companion object {
        const val BROADCAST = "am broadcast --user 0 -n com.daldano.tv/com.daldano.tv.DesktopReceiver "
        const val LEANBACK = "cmd package query-activities --brief -a android.intent.action.MAIN -c android.intent.category.LEANBACK_LAUNCHER"
    }
}
