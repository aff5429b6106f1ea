package com.daldano.mobile.data

import com.daldano.mobile.BuildConfig
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Checks the update feed for a release newer than this APK.
 *
 * A manifest carrying `version_code` must also carry `version`, `apk_url`,
 * `sha256`, `size_bytes` and `min_sdk`; otherwise the `tag_name`/`html_url`
 * release shape is read.
 *
 * [file] is injectable for tests. [fetch] returns the raw manifest JSON (or
 * null); injected so tests avoid real network access. [check] fetches at most
 * once a day; [checkNow] is always immediate.
 */
class UpdateCheck(
    private val file: File,
    private val current: String,
    private val fetch: (String) -> String?,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** The result of [check], for collectors; null when nothing is offered. */
    val updates: Flow<UpdateInfo?> get() = flow { emit(check()) }

    /** Throttled to one fetch a day; skips a dismissed version. */
    fun check(): UpdateInfo? {
        var s = read()
        val stale = s == null || now() - s.checkedAt >= DAY_MS
        if (stale) {
            // A failed fetch or unparseable body keeps the old state and leaves checkedAt
            // unchanged, so the next call fetches again instead of waiting a day.
            val info = runCatching { fetch(Servers.url(LATEST_URL)) }.getOrNull()?.let { parse(it) } ?: return offer(s)
            // The dismissed version carries over, so a newer manifest only shows if its version
            // differs from the skipped one.
            s = State(checkedAt = now(), latest = info, dismissed = s?.dismissed)
            write(s)
        }
        return offer(s)
    }

    /**
     * Manual check. Ignores the 24h cache and always requests the manifest;
     * the dismissed version is kept but not applied to the result.
     */
    fun checkNow(): UpdateStatus {
        // Fetch exceptions, a null body and a rejected manifest all map to Failed. Nothing is
        // written then.
        val info = runCatching { fetch(Servers.url(LATEST_URL))?.let { parse(it) } }.getOrNull() ?: return UpdateStatus.Failed
        write(State(checkedAt = now(), latest = info, dismissed = read()?.dismissed))
        return if (newer(info)) UpdateStatus.Available(info) else UpdateStatus.Current
    }

    /** Record that the user skipped this version; don't re-notify for it. */
    fun dismiss(version: String) {
        // A fresh State has checkedAt 0, so the next check() still fetches.
        val s = read() ?: State()
        write(s.copy(dismissed = version))
    }

    private fun offer(s: State?): UpdateInfo? {
        val info = s?.latest ?: return null
        // Dismissal matches on the version name only.
        return if (newer(info) && info.version != s.dismissed) info else null
    }

    /**
     * Newer than what's installed: by `versionCode` when the feed carries one,
     * otherwise by version name.
     */
    private fun newer(info: UpdateInfo): Boolean =
        if (info.versionCode > 0) info.versionCode > BuildConfig.VERSION_CODE
        else isNewer(info.version, current)

    /**
     * A missing or undecodable file reads as null, which check() treats as stale.
     */
    private fun read(): State? =
        runCatching { json.decodeFromString<State>(file.readText()) }.getOrNull()

    private fun write(s: State) {
        runCatching {
            file.parentFile?.mkdirs()
            // Written to a sibling .tmp and then renamed, so a reader never decodes a half-written
            // file. Any write error is dropped.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.encodeToString(s))
            tmp.renameTo(file)
        }
    }

    @Serializable
    private data class State(
        val checkedAt: Long = 0,
        val latest: UpdateInfo? = null,
        val dismissed: String? = null,
    )

    companion object {
        const val LATEST_URL = "https://api.daldano.app/tv/update?platform=mobile"
        const val SITE_URL = "https://www.daldano.me"
        const val PLAY_STORE = "com.android.vending"
        private const val DAY_MS = 24L * 60 * 60 * 1000

        /**
         * Any installer other than the Play Store, including null, needs this check.
         */
        fun needed(installer: String?): Boolean = installer != PLAY_STORE

        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Parse a manifest response. Any draft/prerelease, malformed version,
         * incomplete self-install metadata, `min_sdk` below 26 or
         * non-installable result => null.
         */
        fun parse(body: String): UpdateInfo? = runCatching {
            val o = Json.parseToJsonElement(body).jsonObject
            if (o["draft"]?.jsonPrimitive?.booleanOrNull == true) return@runCatching null
            if (o["prerelease"]?.jsonPrimitive?.booleanOrNull == true) return@runCatching null
            // The key's presence picks the branch. A non-numeric version_code rejects the manifest
            // instead of falling back to tag_name.
            if ("version_code" in o) {
                val vc = o["version_code"]?.jsonPrimitive?.longOrNull ?: return@runCatching null
                val url = o["apk_url"]?.jsonPrimitive?.contentOrNull ?: return@runCatching null
                val hash = o["sha256"]?.jsonPrimitive?.contentOrNull ?: return@runCatching null
                val size = o["size_bytes"]?.jsonPrimitive?.longOrNull ?: return@runCatching null
                val minSdk = o["min_sdk"]?.jsonPrimitive?.intOrNull ?: return@runCatching null
                val ver = o["version"]?.jsonPrimitive?.contentOrNull ?: return@runCatching null
                if (parts(ver) == null || minSdk < 26) return@runCatching null
                return@runCatching UpdateInfo(
                    version = ver, url = url, versionCode = vc, sha256 = hash,
                    sizeBytes = size, minSdk = minSdk,
                ).takeIf { it.installable }
            }
            val tag = o["tag_name"]?.jsonPrimitive?.contentOrNull ?: return@runCatching null
            // " v1.4 " becomes "1.4".
            val version = tag.trim().removePrefix("v").removePrefix("V")
            if (parts(version) == null) return@runCatching null
            // If html_url is absent, the site link is offered.
            val url = o["html_url"]?.jsonPrimitive?.contentOrNull ?: SITE_URL
            UpdateInfo(version = version, url = url)
        }.getOrNull()

        /** True when [candidate] > [current] by semantic version (ignoring -suffix). */
        fun isNewer(candidate: String, current: String): Boolean {
            val c = parts(candidate) ?: return false
            // "1.4.0-beta" is compared as "1.4.0". An unreadable current version makes any valid
            // candidate newer.
            val cur = parts(current.substringBefore('-').removePrefix("v")) ?: return true
            for (i in 0..2) {
                if (c[i] != cur[i]) return c[i] > cur[i]
            }
            return false
        }

        private fun parts(v: String): List<Int>? {
            // "1.2" gives [1, 2, 0]. An empty, negative or fourth segment returns null.
            val segs = v.split('.').map { it.toIntOrNull() ?: return null }
            if (segs.isEmpty() || segs.size > 3 || segs.any { it < 0 }) return null
            return segs + List(3 - segs.size) { 0 }
        }
    }
}
