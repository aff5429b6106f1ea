package com.daldano.core.lists

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Per-TV-model source-switching profiles: how the live TV package reaches
 * the HDMI/source menu on models where the standard Android TV keyevents
 * are refused or a vendor panel owns the inputs.
 *
 * It answers one narrow question: for THIS unit, which routing keys apply?
 */
class SourceProfiles(json: String) {

    /**
     * Bad JSON, or a missing "id", "title" or "config", throws here. A missing or non-array
     * "android" matches every version.
     */
    private val profiles: List<Profile> = Json.parseToJsonElement(json).jsonArray.map { element ->
        val entry = element.jsonObject
        // Only id and title are filled, so brand and model matching can read them; the other
        // fields stay empty.
        Profile(
            model = DebloatList(
                entry.getValue("id").jsonPrimitive.content,
                entry.getValue("title").jsonPrimitive.content,
                emptyList(),
                emptyList(),
                emptyList(),
                null,
                emptySet(),
                false,
                false,
            ),
            android = (entry["android"] as? JsonArray).orEmpty()
                .map { it.jsonPrimitive.content }
                .toSet(),
            config = routing(entry.getValue("config").jsonObject),
        )
    }

    /**
     * The routing keys for one unit as JSON text, ready to hand to the
     * source switcher. Profiles are narrowed by the Android major version
     * and by brand and model score. Null when nothing matches, when the
     * matches disagree, or when the matching config is empty.
     */
    fun select(tv: TvInfo): String? {
        // Only the major version is compared, so release "11.0.1" matches an "11" entry.
        val matches = profiles
            .filter { it.android.isEmpty() || tv.release.substringBefore('.') in it.android }
            .filter { it.model.isBrandMatch(tv) && ModelMatcher.score(tv, it.model) >= 90 }
        // Several profiles with equal configs count as one match, but two different configs give
        // null.
        return matches.map(Profile::config).distinct().singleOrNull()?.takeIf { it.isNotEmpty() }?.toString()
    }

    /**
     * The record carries no brand field, so the brand is read out of the
     * record itself: the words of the title and id, or a "brand-" prefix
     * on the id. Brand or manufacturer names shorter than two characters
     * never match.
     */
    private fun DebloatList.isBrandMatch(tv: TvInfo): Boolean {
        // A title of "TCL C645" gives the words "tcl" and "c645". Leading punctuation yields an
        // empty word, which the length rule below never matches.
        val words = (title + " " + id.replace('-', ' ')).lowercase().split(Regex("[^a-z0-9_]+"))
        return listOf(tv.brand, tv.manufacturer).any { raw ->
            val brand = raw.lowercase()
            // The brand is lowercased but the id is not, so the prefix only matches a lowercase
            // id.
            brand.length >= 2 && (brand in words || id.startsWith("$brand-"))
        }
    }

    private data class Profile(
        val model: DebloatList,
        val android: Set<String>,
        val config: JsonObject,
    )

    companion object {
        /**
         * The routing keys a profile may carry. Anything else in a config
         * is dropped rather than passed through, as is any known key whose
         * value has the wrong type.
         */
        private val strings = setOf(
            "live_tv_package",
            "live_tv_action",
            "live_tv_input_id",
            "source_panel_service",
            "source_panel_action",
            "source_panel_extra",
            "input_action",
            "input_uri_scheme",
        )
        private val booleans = setOf("coocaa_sources", "handle_view_inputs")
        val keys = strings + booleans + setOf("input_sources", "input_key_keycodes")

        /**
         * For example, {"live_tv_package":"x","coocaa_sources":"true","foo":1} keeps only
         * live_tv_package. Empty arrays pass.
         */
        fun routing(config: JsonObject): JsonObject = JsonObject(
            config.filterKeys(keys::contains).filter { (key, value) ->
                when (key) {
                    in strings -> (value as? JsonPrimitive)?.isString == true
                    in booleans -> (value as? JsonPrimitive)?.let {
                        // A quoted "true" is a string and is rejected.
                        !it.isString && it.booleanOrNull != null
                    } ?: false
                    "input_sources" -> (value as? JsonArray)?.all { item ->
                        (item as? JsonPrimitive)?.isString == true
                    } ?: false
                    else -> (value as? JsonArray)?.all { item ->
                        (item as? JsonPrimitive)?.let { !it.isString && it.intOrNull != null } ?: false
                    } ?: false
                }
            },
        )
    }
}
