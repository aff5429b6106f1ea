package com.daldano.core.ops

import com.daldano.core.lists.PackageName
import com.daldano.core.lists.TvInfo
import kotlinx.serialization.Serializable

/** What the TV is and holds at one moment. */
data class TvSnapshot(
    val info: TvInfo,
    val installed: Set<String>,
    val disabled: Set<String>,
    /** Packages the TV is using right now (home, inputs, keyboards, services, Wi-Fi owners). */
    val liveProtected: Set<String>,
    /** The component HOME resolves to, or null when none does. */
    val home: String?,
    val memAvailableKb: Long?,
)

/** The TV's packages and settings before anything is changed, kept on the phone. */
@Serializable
data class Backup(
    val serial: String,
    val model: String,
    val takenAt: Long,
    val packages: List<String>,
    val disabled: List<String>,
    val home: String?,
    /** Namespace (global, secure, system) to its settings. */
    val settings: Map<String, Map<String, String>>,
)

object TvReader {

    suspend fun snapshot(shell: TvShell): TvSnapshot {
        val props = Parse.props(shell.run(Commands.GETPROP))
        fun prop(key: String) = props[key].orEmpty()
        val info = TvInfo(
            model = prop("ro.product.model"),
            device = prop("ro.product.device"),
            product = prop("ro.product.name"),
            brand = prop("ro.product.brand"),
            manufacturer = prop("ro.product.manufacturer"),
            sdk = prop("ro.build.version.sdk").toIntOrNull() ?: 0,
            release = prop("ro.build.version.release"),
            serial = prop("ro.serialno").ifEmpty { prop("ro.boot.serialno") },
        )
        val home = Parse.component(shell.run(Commands.RESOLVE_HOME))
        return TvSnapshot(
            info = info,
            installed = Parse.packages(shell.run(Commands.LIST_PACKAGES)),
            disabled = Parse.packages(shell.run(Commands.LIST_DISABLED)),
            liveProtected = liveProtected(shell, home),
            home = home,
            memAvailableKb = Parse.memAvailableKb(shell.run(Commands.MEMINFO)),
        )
    }

    /** The package names in `pkg/cls` components and `cname=`/`pkg=` fields of [text]. */
    private fun packagesIn(text: String): Set<String> =
        Regex("(?m)(?:^|[\\s:{,=])([A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+)(?=/)|(?:cname|pkg)=([A-Za-z0-9_.]+)")
            .findAll(text)
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .filter(PackageName::isValid)
            .toSet()

    private suspend fun liveProtected(shell: TvShell, home: String?): Set<String> {
        val live = mutableSetOf<String>()
        home?.substringBefore('/')?.takeIf(PackageName::isValid)?.let { live += it }
        for (command in listOf(
            Commands.TV_INPUTS, Commands.DEFAULT_IME, Commands.ENABLED_IMES, Commands.A11Y_SERVICES, Commands.WIFI_OWNERS,
        )) {
            live += packagesIn(shell.run(command))
        }
        return live
    }

    /** The snapshot's packages with every setting the TV holds now. */
    suspend fun backup(shell: TvShell, snap: TvSnapshot, nowMs: Long): Backup {
        val settings = listOf("global", "secure", "system").associateWith { ns ->
            Parse.lines(shell.run(Commands.settingsList(ns)))
                .filter { '=' in it }
                .associate { it.substringBefore('=') to it.substringAfter('=') }
        }
        return Backup(
            serial = snap.info.serial,
            model = snap.info.model,
            takenAt = nowMs,
            packages = snap.installed.sorted(),
            disabled = snap.disabled.sorted(),
            home = snap.home,
            settings = settings,
        )
    }
}
