package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.FoundTv
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.ListCatalog
import com.daldano.core.lists.SourceProfiles
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.LookFiles
import com.daldano.core.ops.Remote
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.DesktopPreviewApk
import com.daldano.mobile.data.DesktopState
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import com.daldano.mobile.data.UpdateCheck
import com.daldano.mobile.data.UpdateStatus
import com.daldano.mobile.data.WallpaperImage
import com.daldano.mobile.net.Backend
import com.daldano.mobile.net.DemoBackend
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Drives the setup wizard, brokering between the network [Backend] (or the
 * in-memory [DemoBackend]) and the TV.
 */
class WizardViewModel(
    private val store: Store,
    private val trace: Trace,
    private val real: () -> Backend,
    private val demo: DemoBackend?,
    private val lists: () -> ListCatalog,
    private val launcherApk: (HomeApp) -> ByteArray?,
    private val iconFromApk: ((String, ByteArray) -> String?)? = null,
    private val labelFromApk: ((String, ByteArray) -> String?)? = null,
    private val updates: UpdateCheck? = null,
    private val looks: (String) -> LookFiles = { LookFiles(emptyMap()) },
    private val photoWallpaper: (PickedFile) -> WallpaperImage = { throw UnsupportedOperationException() },
    private val imageWork: CoroutineDispatcher = Dispatchers.Default,
    private val desktopPreviewApk: () -> DesktopPreviewApk = { throw UnsupportedOperationException() },
    private val sourceProfiles: () -> SourceProfiles = {
        SourceProfiles("[]")
    },
) : ViewModel() {

    private companion object {
        @Deprecated("Deprecated")
        const val PHOTO_CONFIG =
            "{\"wallpaper\": true, \"background_color\": \"#000000\", \"dock_glass\": true}"
    }

    private var connectJob: Job? = null

    private var staged = false

    private var lastPhoto: WallpaperImage? = null

    private val _ui = MutableStateFlow(UiState(language = store.language()))

    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private var nextFileId = 0
    private var pendingSaved: FoundTv? = null
    private var sendJob: Job? = null
    private var scanJob: Job? = null
    private var screenJob: Job? = null
    private var remoteAppsJob: Job? = null
    private var playStoreJob: Job? = null
    private var rescueJob: Job? = null
    private var remote: Remote? = null
    private var remoteShell: TvShell? = null
    private var allowTimer: Job? = null
    private var iconJob: Job? = null
    private var rebootConfirmed = false

    private var backend: Backend? = null
    private var shell: TvShell? = null
    /** Last snapshot read from the connected TV. */
    private var snapshot: TvSnapshot? = null
    private var list: DebloatList? = null
    private var log: ActionLog? = null
    private var found: FoundTv? = null

    init {
        // Saved TVs, newest first; an unreadable store yields an empty list.
        val saved = runCatching { store.knownTvs() }.getOrDefault(emptyList())
        // A TV with a later lastConnectedAt is listed earlier.
        _ui.update { it.copy(knownTvs = saved.sortedByDescending { tv -> tv.lastConnectedAt }) }
        probeSaved()
        updates?.let { check ->
            viewModelScope.launch(Dispatchers.IO) {
                // This collection lasts as long as the ViewModel. Null results are skipped, so an
                // update already offered is never cleared here.
                check.updates.collect { result ->
                    if (result != null) _ui.update { it.copy(update = result) }
                }
            }
        }
    }

    /** Serializes TV-bound work. */
    private val tvLock = Mutex()

    // Iteration follows insertion order.
    private val queued: LinkedHashMap<Int, PickedFile> = LinkedHashMap()
    private val retryable: MutableMap<Int, PickedFile> = LinkedHashMap()

    private var lastDock: List<String> = emptyList()

    private var lastApp = HomeApp.DALDANO

    /**
     * Saves and applies the language [code] ("en" or "zh"); other codes are
     * ignored and a failed save is reported as an error.
     */
    fun changeLanguage(code: String) {
        // Unsupported codes leave both the store and the UI state unchanged.
        if (code != "en" && code != "zh") return
        runCatching { store.saveLanguage(code) }
            .onSuccess { _ui.update { it.copy(language = code) } }
            .onFailure {
                _ui.update {
                    it.copy(error = "Could not save language preference. Please try again.")
                }
            }
    }

    /**
     * Runs an explicit update check for the Settings page; without an endpoint
     * or an update checker the status is reported as unconfigured.
     */
    fun checkForUpdates() {
        // Only one explicit check runs at a time.
        if (_ui.value.settingsUpdate is UpdateStatus.Checking) return
        val endpoint = "https://api.example/tv/update?platform=mobile"
        if (endpoint.isBlank() || updates == null) {
            _ui.update { it.copy(settingsUpdate = UpdateStatus.Unconfigured) }
            return
        }
        // Checking is set before the launch, so the guard above rejects repeat taps until a result
        // replaces it.
        _ui.update { it.copy(settingsUpdate = UpdateStatus.Checking) }
        viewModelScope.launch(Dispatchers.IO) {
            val status = updates.checkNow()
            // Copies from the current state rather than the one seen at launch, so fields changed
            // during the check are kept.
            _ui.update { current -> current.copy(settingsUpdate = status) }
        }
    }

    /** Hides the offered update and records its version as dismissed. */
    fun dismissUpdate() {
        // The version is read before the update is cleared. With no offered update, nothing is
        // dismissed.
        val version = _ui.value.update?.version ?: return
        // The banner is cleared at once, while the dismissal is recorded on the IO dispatcher.
        // Without an update checker, only the banner is cleared.
        _ui.update { it.copy(update = null) }
        viewModelScope.launch(Dispatchers.IO) { updates?.dismiss(version) }
    }

    /** Marks the desktop page open and runs the open operation on the TV. */
    fun openDesktop() {
        // A fresh DesktopState resets every other desktop field to its default before the
        // operation starts.
        _ui.update { it.copy(desktop = DesktopState(open = true)) }
        desktopOperation { tv -> tv.open() }
    }

    /** The input-source profile matching the connected TV, or null without a snapshot. */
    private fun inputProfile(): String? {
        // Null when there is no snapshot or the snapshot has no info.
        val info = snapshot?.info ?: return null
        return sourceProfiles().select(info)
    }

}
