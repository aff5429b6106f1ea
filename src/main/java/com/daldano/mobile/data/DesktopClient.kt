/*
 * Talks to a receiver on the TV by running an am broadcast command through TvShell and parsing the
 * marker text it prints. read, save and undo all pass through exchange, which Base64-encodes any
 * config and adds it to the command. decode then turns the output into a JSONObject or throws. The
 * revision sent with each request and returned in each response lets save confirm that the TV
 * moved past the revision the caller had.
 */
package com.daldano.mobile.data

import android.util.Base64
import com.daldano.core.ops.TvShell
import org.json.JSONObject

class DesktopClient(private val shell: TvShell) {
    suspend fun read(): JSONObject = exchange("read", null)

    suspend fun save(config: JSONObject, revision: Int = -1): JSONObject {
        val payload = config.toString()
        // Validates the profile locally first, so an invalid config throws before any command
        // reaches the TV.
        parseDesktopProfile(payload)
        val response = exchange("save", config, revision)
        val saved = response.getJSONObject("config")
        val responseRevision = response.getInt("revision")
        // Only accept the save when the TV moved to a newer revision and echoes every requested value back
        if (responseRevision > revision && config.keys().asSequence().all { saved.has(it) && saved.get(it).toString() == config.get(it).toString() }) return response
        throw IllegalStateException("The TV did not confirm the requested settings. Read it again before making another change.")
    }

    /**
     * Undo sends no payload, only the operation name and the revision.
     */
    suspend fun undo(revision: Int): JSONObject = exchange("undo", null, revision = revision)

    private suspend fun exchange(operation: String, config: JSONObject?, revision: Int = -1): JSONObject {
        val encoded = config?.let {
            val bytes = it.toString().toByteArray(Charsets.UTF_8)
            val body = Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The limit is on the encoded text: 45,000 UTF-8 bytes already encode to exactly
            // 60,000 Base64 characters.
            require(body.length <= 60_000) { "Desktop settings are too large." }
            body
        }
        // The Base64 alphabet has no single quote, so the quoted value stays one shell argument.
        val payload = encoded?.let { " --es payload '$it'" }.orEmpty()
        val command = "am broadcast --user 0 -n com.daldano.tv/com.daldano.tv.DesktopReceiver --es operation $operation --ei revision $revision$payload"
        return decode(shell.run(command))
    }

    companion object {
        fun decode(output: String): JSONObject {
            // The error marker is checked first, so output that contains both markers is still
            // treated as a refusal.
            if (output.contains("DALDANO_ERROR:")) throw IllegalStateException("The TV refused this profile, could not save it, or its settings changed on another device. Read the TV again before retrying; no change is confirmed.")
            val encoded = Regex("DALDANO1:([A-Za-z0-9+/=]+)").find(output)?.groupValues?.get(1)
                ?: throw IllegalStateException("DaldaNo Home with desktop management is not available. Install the matching DaldaNo Home build, then reconnect. No settings were confirmed.")
            val profile = JSONObject(String(Base64.decode(encoded, Base64.NO_WRAP), Charsets.UTF_8))
            // optInt yields 0 and optBoolean yields false when a field is missing, so a response
            // without them is rejected.
            if (profile.optInt("protocol") != 1 || !profile.optBoolean("ok")) throw IllegalStateException("Unsupported desktop response.")
            return profile
        }
    }
}
