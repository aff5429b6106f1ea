package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.HomeApp
import com.daldano.core.ops.TvSnapshot
import com.daldano.core.ops.isOff
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WizardViewModel(
    private val trace: Trace,
    /** The bundled launcher APK for a home app, or null when this build has none. */
    private val launcherApk: (HomeApp) -> ByteArray? = { null },
    /** The files for a look, by id, or null when this build has none. */
    private val looks: (String) -> com.daldano.core.ops.LookFiles? = { null },
    /** A picked photo turned into an image the TV can use. */
    private val photoWallpaper: (PickedFile) -> com.daldano.mobile.data.WallpaperImage? = { null },
    /** Background work for the image stack. */
    private val imageWork: CoroutineDispatcher = Dispatchers.IO,
    ) : ViewModel() {

    // What the screen draws.
    private val _ui = MutableStateFlow(UiState())

    private var snapshot: TvSnapshot? = null
    private var staged = false

    /** Opens the look picker. */
    fun openLook() {
        _ui.update {
            it.copy(home = HomeState.Look(LookState(), back = it.home))
        }
    }

    /** Backs out of the look picker to wherever it was opened. Applying
     *  a look is never a casualty of a stray back press. */
    fun closeLook() {
        val look = (_ui.value.home as? HomeState.Look) ?: return
        // Back does nothing while a look is being applied.
        if (look.look.applying != null) return
        if (look.back == null) {
            // Opened before the home offer existed: there is no "back".
            enterHome()
        } else {
            _ui.update { it.copy(home = look.back) }
        }
    }

    /**
     * Applies a named look.
     */
    fun applyLook(id: LookId) {
        // CLASSIC doesn't go through looks, so it is available in every build.
        val files = if (id == LookId.CLASSIC) {
            com.daldano.core.ops.LookFiles("default", "{}")
        } else {
            looks(id.id)
        }
        if (files == null) {
            // A look this build doesn't carry: say so rather than
            // silently setting nothing.
            setLook {
                it.copy(
                    restore = RestoreUi.Finished(
                        "That look isn't in this copy of DaldaNo.",
                        false,
                    ),
                )
            }
            return
        }
        putLook(id.id, done = "${id.title} is on your TV.") {
            files
        }
    }

    /** Decodes the picked photo and puts it on the wall. */
    fun applyPhoto(file: PickedFile) {
        putLook("photo", done = null) {
            val image = photoWallpaper(file) ?: return@putLook null
            lastPhoto = image
            com.daldano.core.ops.LookFiles(
                wallpaperId = "photo",
                displayConfig = """{"wallpaper": true, "background_color": "#000000", "dock_glass": true}""",
                jpeg = image.jpeg,
            )
        }
    }

    /**
     * Lays a set of files down on the television and applies them.
     */
    private fun putLook(id: String, done: String?, make: suspend () -> com.daldano.core.ops.LookFiles?) {
        // Only one look is applied at a time. A second request while one is running is dropped,
        // not queued.
        val busy = (_ui.value.home as? HomeState.Look)?.look?.applying
        if (busy != null) return
        // Clear the previous result so an old message isn't shown over the new attempt.
        setLook { it.copy(applying = id, restore = null) }
        wizard(WizardEvent.Busy(true))
        viewModelScope.launch {
            // make may decode an image, so it runs on imageWork and not on viewModelScope's own
            // dispatcher.
            val files = withContext(imageWork) { make() }
            // A null from withShell counts as a failure, the same as putLookOk returning false.
            val ok = files != null && withShell { s -> s.putLookOk(files, this@WizardViewModel) } == true
            trace.line("look $id: ok=$ok")
            setLook {
                it.copy(
                    applying = null,
                    current = if (ok) id else it.current,
                    restore = when {
                        // Named looks never get here with null files, because applyLook returns
                        // first, so this message only comes from a photo that failed to decode.
                        files == null -> RestoreUi.Finished(
                            "That photo couldn't be opened. Try another one.",
                            false,
                        )
                        !ok -> RestoreUi.Finished(
                            "The TV didn't take the new look. Check it's on, then try again.",
                            false,
                        )
                        done != null -> RestoreUi.Finished(done, true)
                        else -> RestoreUi.Finished(photoMessage(lastPhoto), true)
                    },
                )
            }
            wizard(WizardEvent.Busy(false))
        }
    }

    /** Says what was sent, so "is it my photo?" has an answer: the
     *  resolution, the size sent and, when known, the original size. */
    private fun photoMessage(img: com.daldano.mobile.data.WallpaperImage?): String {
        if (img == null) return "Your photo is on your TV."
        // An originalBytes of zero or less is treated as unknown and left out.
        val from = if (img.originalBytes > 0) ", from ${img.originalBytes.human()}" else ""
        return "Your photo is on your TV. " +
            "Sent at ${img.width}×${img.height}, ${img.jpeg.size.toLong().human()}$from."
    }

    private var lastPhoto: com.daldano.mobile.data.WallpaperImage? = null

    /** Megabytes of 1,048,576 bytes from there up; below that, whole
     *  kilobytes rounded up. */
    private fun Long.human(): String =
        if (this >= 1_048_576) "%.1f MB".format(this / 1_048_576.0) else "${(this + 1023) / 1024} KB"

    /** Changes the look picker's state; does nothing when the picker isn't open. */
    private fun setLook(f: (LookState) -> LookState) {
        _ui.update { s ->
            val look = s.home as? HomeState.Look
            if (look != null) s.copy(home = look.copy(look = f(look.look))) else s
        }
    }

    // ─── home screen ───────────────────────────────────────────────────

    /**
     * Offers the new home screen. The dock is made of the streaming apps
     * still enabled on the TV, the first eight of them chosen; only home
     * apps this TV's SDK can run, and that come from the Play Store or
     * are bundled, are offered.
     */
    private fun enterHome() {
        val snap = snapshot ?: return
        staged = false

        val dock = snap.installed
            .filterNot { it in snap.disabled }
            .filter { pkg ->
                com.daldano.core.lists.Grouping.groupOf(
                    com.daldano.core.lists.ListEntry(pkg, "", ""),
                ) == com.daldano.core.lists.Group.STREAMING
            }
            // An app already off the TV has nothing useful to sit in
            // the dock.
            .filterNot { pkg -> _ui.value.tidy.results[pkg]?.isOff == true }
            .map { DockApp(it, com.daldano.core.lists.AppLabels.label(it)) }
            .sortedBy { it.pkg }

        val available = HomeApp.entries.filter { app ->
            snap.info.sdk >= app.minSdk &&
                (app.fromPlayStore || launcherApk(app) != null)
        }

        // Retry until the write lands on the state it was built from. If another update slips in
        // between the read and compareAndSet, the offer is rebuilt from the newer state instead of
        // overwriting it.
        do {
            val s = _ui.value
            // The dock is sorted by package name, so the first eight by package name start out
            // chosen, not the first eight installed.
            val chosen = dock.take(8).map { it.pkg }
            val app = HomeApp.DALDANO
            if (_ui.compareAndSet(
                    s,
                    s.copy(
                        home = HomeState.Offer(
                            dock = dock,
                            chosen = chosen,
                            app = app,
                            available = available,
                            untested = !homeTested(),
                        ),
                    ),
                )
            )
                break
        } while (true)
        fetchIcons(dock.map { it.pkg })

        // If DaldaNo is already the TV's home screen, mark the offer so.
        viewModelScope.launch {
            val activeHome = withShell { s -> s.currentHome() }
            // Only the text before the first '/' is compared. A value with no '/' is compared
            // whole.
            if (activeHome?.substringBefore('/') == HomeApp.DALDANO.pkg) {
                _ui.update { s ->
                    val offer = s.home as? HomeState.Offer
                    // If the offer has been left by the time the shell answers, nothing changes.
                    if (offer != null) s.copy(home = offer.copy(active = true)) else s
                }
            }
        }
    }

    fun chooseHome(app: HomeApp) {
        do {
            val s = _ui.value
            val offer = s.home as? HomeState.Offer
            // Only an app on offer can be chosen.
            val ok = offer != null && app in offer.available
            // ok is true only when offer is non-null. When it is false the state is written back
            // unchanged.
            val result = if (ok) s.copy(home = offer!!.copy(app = app)) else s
            if (_ui.compareAndSet(s, result)) break
        } while (true)
    }

    fun toggleDock(pkg: String) {
        do {
            val s = _ui.value
            val offer = s.home as? HomeState.Offer
            if (offer != null) {
                // Adding appends to the end, so chosen keeps the order of toggles. Nothing here
                // holds it to eight.
                val next = if (pkg in offer.chosen) offer.chosen - pkg else offer.chosen + pkg
                if (_ui.compareAndSet(s, s.copy(home = offer.copy(chosen = next)))) break
            } else break
        } while (true)
    }

    /** "Keep this TV's own look": skipping the home step entirely. */
    fun skipHome() {
        wizard(WizardEvent.HomeScreenDone)
    }

    /** The dock and home app of the last install, used again when no
     *  offer is on screen. */
    private var lastDock: List<String> = emptyList()
    private var lastApp: HomeApp = HomeApp.DALDANO

    fun installHome() {
        // A home screen that hasn't been tested isn't installed.
        if ((_ui.value.home as? HomeState.Offer)?.untested == true) return
        // With no offer on screen, the last install's dock and app are reused. Before any install
        // that means an empty dock and DALDANO.
        lastDock = (_ui.value.home as? HomeState.Offer)?.chosen ?: lastDock
        lastApp = (_ui.value.home as? HomeState.Offer)?.app ?: lastApp
        // Captured now so the install uses this dock even if lastDock changes before runHome calls
        // back.
        val dock = lastDock
        if (lastApp.fromPlayStore) installFromPlayStore(lastApp) else runHome { handover, apk, version -> handover.install(apk, version, dock) }
    }

}
