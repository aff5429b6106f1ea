package com.daldano.mobile.data

import android.content.res.AssetManager
import com.daldano.core.lists.ListCatalog
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.ActionRecord
import com.daldano.core.ops.Backup
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Everything the app keeps on the phone, as small files under [filesDir]:
 * the language, the TVs it connected to, onboarding, each TV's action log,
 * backups and pinned apps, cached app icons, the ADB key and the update state.
 */
class Store(private val filesDir: File) {
    val logsDir: File get() = File(filesDir, "logs")
    val keyFile: File get() = File(filesDir, "adbkey")
    val updateFile: File get() = File(filesDir, "update.json")

    fun language(): String = read("language.txt")?.trim()?.takeIf { it.isNotEmpty() } ?: "en"

    fun saveLanguage(code: String) = write("language.txt", code)

    fun knownTvs(): List<KnownTv> =
        read("known-tvs.json")?.let { runCatching { json.decodeFromString(ListSerializer(KnownTv.serializer()), it) }.getOrNull() }.orEmpty()

    /** Saves [tv], replacing the entry with the same serial. */
    @Synchronized
    fun remember(tv: KnownTv) =
        write("known-tvs.json", json.encodeToString(ListSerializer(KnownTv.serializer()), listOf(tv) + knownTvs().filter { it.serial != tv.serial }))

    fun markOnboarded() = write("onboarded", "1")

    fun onboarded(): Boolean = File(filesDir, "onboarded").isFile

    /** The TV's log of changes, kept across runs so they can be undone later. */
    fun actionLog(serial: String): ActionLog = FileActionLog(File(filesDir, "actions/${safe(serial)}.jsonl"))

    /** Keeps [backup] beside the earlier ones of the same TV. */
    fun saveBackup(backup: Backup) =
        write("backups/${safe(backup.serial)}/${backup.takenAt}.json", json.encodeToString(Backup.serializer(), backup))

    /** The newest backup of the TV, or null when there is none. */
    fun latestBackup(serial: String): Backup? =
        File(filesDir, "backups/${safe(serial)}").listFiles().orEmpty()
            .sortedByDescending { it.name.removeSuffix(".json").toLongOrNull() ?: 0 }
            .firstNotNullOfOrNull { f -> runCatching { json.decodeFromString(Backup.serializer(), f.readText()) }.getOrNull() }

    /** The TV's pinned apps in order, or null when none were saved. */
    fun pinnedApps(serial: String): List<String>? =
        read("pinned/${safe(serial)}.json")?.let { runCatching { json.decodeFromString(strings, it) }.getOrNull() }

    fun savePinned(serial: String, pkgs: List<String>) = write("pinned/${safe(serial)}.json", json.encodeToString(strings, pkgs))

    /** Where the icon of [pkg] is cached. */
    fun iconFile(pkg: String): File = File(filesDir, "icons/${safe(pkg)}.png").also { it.parentFile?.mkdirs() }

    /** Path of the cached icon of [pkg], or null when none is cached. */
    fun cachedIcon(pkg: String): String? = iconFile(pkg).takeIf { it.length() > 0 }?.path

    private fun read(name: String): String? = File(filesDir, name).takeIf { it.isFile }?.readText()

    /** Written to a sibling .tmp and renamed, so a reader never sees half a file. */
    private fun write(name: String, text: String) {
        val file = File(filesDir, name)
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(text)
        check(tmp.renameTo(file)) { "Could not save $name" }
    }

    /** An append-only file of JSON lines, one [ActionRecord] each. */
    private class FileActionLog(private val file: File) : ActionLog {
        @Synchronized
        override fun append(record: ActionRecord) {
            file.parentFile?.mkdirs()
            file.appendText(json.encodeToString(ActionRecord.serializer(), record) + "\n")
        }

        // A line that doesn't decode (a write cut short) is skipped.
        @Synchronized
        override fun records(): List<ActionRecord> = if (!file.isFile) emptyList() else file.readLines()
            .mapNotNull { line -> runCatching { json.decodeFromString(ActionRecord.serializer(), line) }.getOrNull() }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true }
        private val strings = ListSerializer(String.serializer())

        private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

        /** The debloat lists shipped in the app's assets under lists/. */
        fun loadLists(assets: AssetManager): ListCatalog = ListCatalog.parse(
            assets.list("lists").orEmpty().sorted().map { name -> assets.open("lists/$name").bufferedReader().use { it.readText() } },
        )
    }
}
