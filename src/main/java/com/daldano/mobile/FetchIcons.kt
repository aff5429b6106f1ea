package com.daldano.mobile

import com.daldano.core.lists.AppLabels
import com.daldano.core.ops.ApkFetcher
import com.daldano.core.ops.TvConnectionLost
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

// Fills in the icons (and the labels of unknown apps) from the local cache or from APKs pulled
// from the TV.
internal suspend fun WizardViewModel.fetchIcons(pkgs: List<String>, toIcon: (pkg: String, apk: ByteArray) -> String?) {
    // distinct() stops a repeated package from being pulled twice.
    for (pkg in pkgs.distinct()) {
        if (_ui.value.icons.containsKey(pkg)) continue
        val cached = store.cachedIcon(pkg)
        if (cached != null) { _ui.update { it.copy(icons = it.icons + (pkg to cached)) }; continue }
        // Without a TV connection no later package can be fetched, so stop rather than skip.
        val tv = this.shell ?: return
        // A link closed under the fetch, as by a disconnect, stops it the same way.
        val apk = try { tvLock.withLock { ApkFetcher(tv).fetch(pkg) } } catch (e: TvConnectionLost) { return }
        if (apk == null) { trace.line("icon $pkg: no small APK on the TV"); continue }
        // Only unknown packages take a label from the APK; blank, dotted or over-40-character
        // names are dropped.
        if (!AppLabels.known(pkg)) labelFromApk?.let { ext ->
            runCatching { ext(pkg, apk) }.getOrNull()
                ?.takeIf { it.isNotBlank() && '.' !in it && it.length <= 40 }
                ?.let { name -> _ui.update { it.copy(labels = it.labels + (pkg to name)) } }
        }
        // A broken APK must not abort the remaining packages.
        val icon = runCatching { toIcon(pkg, apk) }
            .onFailure { trace.line("icon $pkg: ${it.javaClass.simpleName}") }.getOrNull()
        if (icon == null) trace.line("icon $pkg: no icon in the APK (${apk.size} bytes)")
        else _ui.update { it.copy(icons = it.icons + (pkg to icon)) }
    }
    trace.line("icons: ${_ui.value.icons.size} read from the TV")
}
