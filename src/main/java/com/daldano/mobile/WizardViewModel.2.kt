package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.DesktopClient
import com.daldano.mobile.data.DesktopPreviewApk
import com.daldano.mobile.data.DesktopPreviewInstaller
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class WizardViewModel(
    private val desktopPreviewApk: () -> DesktopPreviewApk?,
) : ViewModel() {
    internal val _ui = MutableStateFlow(UiState())

    /**
     * Serializes use of the TV shell, so installs do not overlap.
     */
    internal val tvLock = Mutex()
    private var screenJob: Job? = null
    internal var shell: TvShell? = null
    internal var snapshot: TvSnapshot? = null

    private var staged = false

    private var rebootConfirmed = false

    private enum class Stage {
        KEEP_STOCK,
        COMPATIBILITY,
    }

    /**
     * Installs the DaldaNo desktop package on the TV while holding the TV lock.
     *
     * Ignored while an install is already running.
     */
    fun installDaldaNoHome(previewOnly: Boolean) {
        if (_ui.value.home == HomeState.Running) return
        // Marked Running before launching so a repeated call is rejected by the check above
        // instead of starting a second install.
        _ui.update { it.copy(home = HomeState.Running) }
        // A new install invalidates any earlier staging and reboot confirmation.
        staged = false
        rebootConfirmed = false
        viewModelScope.launch {
            try {
                tvLock.withLock {
                    // error() throws with this message, which the catch below shows as the
                    // result's error text.
                    val sh = shell ?: error("Reconnect to your TV first.")
                    val apk = desktopPreviewApk() ?: error("The DaldaNo desktop package is unavailable.")
                    DesktopPreviewInstaller(sh, inputProfile()).install(apk)
                }
                _ui.update {
                    it.copy(
                        home = HomeState.DaldaNoResult(
                            installed = true,
                            previewOnly = previewOnly,
                        ),
                    )
                }
            } catch (e: CancellationException) {
                // Must stay ahead of the generic catch, since CancellationException is an
                // Exception; rethrowing keeps a cancelled scope from being shown as a failed
                // install.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        home = HomeState.DaldaNoResult(
                            installed = false,
                            error = e.message,
                            previewOnly = previewOnly,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Stages DaldaNo as the home launcher. Only runs once [installDaldaNoHome] has
     * installed the full package, not just the preview.
     */
    fun makeDaldaNoHome() {
        val result = _ui.value.home as? HomeState.DaldaNoResult ?: return
        // Only a successful full install can be staged; a preview-only or failed result does
        // nothing.
        if (!result.installed || result.previewOnly) return
        staged = true
        runStage(Stage.KEEP_STOCK) { stages -> stages.makeDaldaNoHome() }
    }

    fun refreshTvScreen() {
        // At most one screen watcher runs at a time.
        if (screenJob?.isActive == true) return
        val connectedShell = shell ?: return
        val tv = _ui.value.tv ?: return
        // Without a TV serial no watcher starts.
        val generation = tv.serial ?: return
        screenJob = viewModelScope.launch {
            watchTvScreen(connectedShell, _ui, generation)
        }
    }

    /** Installs the source-built desktop preview on the TV. */
    fun installDesktopPreview() {
        if (_ui.value.desktop?.busy == true) return
        desktopOperation { shell ->
            val apk = desktopPreviewApk()
                ?: error("The source-built preview is unavailable. Rebuild the phone app.")
            DesktopPreviewInstaller(shell, inputProfile()).install(apk)
        }
    }

    fun closeDesktop() {
        // Rejected while a request is in flight.
        if (_ui.value.desktop?.busy == true) return
        _ui.update { it.copy(desktop = null) }
    }

    fun saveDesktop(config: String) {
        if (_ui.value.desktop?.busy == true) return
        desktopOperation { sh -> DesktopClient(sh).save(config, desktopRevision()) }
    }

    // Revision of the desktop snapshot currently shown, or -1 when there is none.
    internal fun desktopRevision(): Int {
        val desktopSnapshot = _ui.value.desktop?.snapshot ?: return -1
        // A snapshot without "revision" also yields -1; {"revision":7} yields 7.
        return JSONObject(desktopSnapshot).optInt("revision", -1)
    }

    /** Undoes the desktop change made at the revision currently shown. */
    fun undoDesktop() {
        if (_ui.value.desktop?.busy == true) return
        desktopOperation { sh ->
            DesktopClient(sh).undo(desktopRevision())
        }
    }
}
