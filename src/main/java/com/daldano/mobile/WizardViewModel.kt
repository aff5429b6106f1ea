package com.daldano.mobile

import android.app.Application
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.Attempt
import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.ConnectMachine
import com.daldano.core.flow.ConnectState
import com.daldano.core.flow.Dedup
import com.daldano.core.flow.FoundTv
import com.daldano.core.flow.Mode
import com.daldano.core.flow.Step
import com.daldano.core.flow.TvKind
import com.daldano.core.flow.WizardEvent
import com.daldano.core.flow.WizardReducer
import com.daldano.core.lists.AllApps
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.Candidate
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.Group
import com.daldano.core.lists.Grouping
import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.Launchers
import com.daldano.core.lists.ListCatalog
import com.daldano.core.lists.ListEntry
import com.daldano.core.lists.ModelMatcher
import com.daldano.core.lists.Protected
import com.daldano.core.lists.RemoteBar
import com.daldano.core.lists.SourceProfiles
import com.daldano.core.lists.Tier
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.AdBlockProvider
import com.daldano.core.ops.Commands
import com.daldano.core.ops.DebloatOutcome
import com.daldano.core.ops.Debloater
import com.daldano.core.ops.DnsState
import com.daldano.core.ops.FileSender
import com.daldano.core.ops.Finisher
import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.HomeStages
import com.daldano.core.ops.LauncherHandover
import com.daldano.core.ops.LookFiles
import com.daldano.core.ops.PkgResult
import com.daldano.core.ops.PrivateDns
import com.daldano.core.ops.Remote
import com.daldano.core.ops.RemoteKey
import com.daldano.core.ops.RestoreOutcome
import com.daldano.core.ops.Restorer
import com.daldano.core.ops.SendResult
import com.daldano.core.ops.SetupWraithGuard
import com.daldano.core.ops.TextInput
import com.daldano.core.ops.TvConnectionLost
import com.daldano.core.ops.TvFacts
import com.daldano.core.ops.TvReader
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.core.ops.WraithCheck
import com.daldano.core.ops.disabledByUs
import com.daldano.core.ops.isOff
import com.daldano.mobile.data.DesktopClient
import com.daldano.mobile.data.DesktopPreviewApk
import com.daldano.mobile.data.DesktopPreviewInstaller
import com.daldano.mobile.data.DesktopReport
import com.daldano.mobile.data.DesktopState
import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.data.Store
import com.daldano.mobile.data.Trace
import com.daldano.mobile.data.UpdateCheck
import com.daldano.mobile.data.UpdateStatus
import com.daldano.mobile.data.WallpaperImage
import com.daldano.mobile.net.Backend
import com.daldano.mobile.net.DemoBackend
import java.io.File
import java.io.InputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Drives the setup wizard, brokering between the network [Backend] (or the
 * in-memory [DemoBackend]) and the TV.
 */
class WizardViewModel(
    internal val store: Store,
    internal val trace: Trace,
    // Builds the real backend for any TV that isn't the demo one.
    internal val real: () -> Backend,
    private val demo: DemoBackend?,
    private val lists: () -> ListCatalog,
    private val launcherApk: (HomeApp) -> ByteArray?,
    private val iconFromApk: ((String, ByteArray) -> String?)? = null,
    internal val labelFromApk: ((String, ByteArray) -> String?)? = null,
    private val updates: UpdateCheck? = null,
    /** The files for a look, by id, or null when this build has none. */
    private val looks: (String) -> LookFiles? = { null },
    /** A picked photo turned into an image the TV can use. */
    private val photoWallpaper: (PickedFile) -> WallpaperImage? = { null },
    private val imageWork: CoroutineDispatcher = Dispatchers.Default,
    private val desktopPreviewApk: () -> DesktopPreviewApk?,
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

    // Whether a home screen failure paused in the staged flow. KEEP_STOCK runs first,
    // then COMPATIBILITY once the TV owner confirms the reboot.
    private var staged = false

    private var lastPhoto: WallpaperImage? = null

    internal val _ui = MutableStateFlow(UiState())

    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private var nextFileId = 0
    // Saved TV chosen in connectSaved().
    private var pendingSaved: FoundTv? = null
    private var sendJob: Job? = null
    private var scanJob: Job? = null
    private var screenJob: Job? = null
    private var remoteAppsJob: Job? = null
    /** Cancellable wait on the Play Store for the chosen home app. */
    private var playStoreJob: Job? = null
    private var rescueJob: Job? = null
    private var remote: Remote? = null
    private var remoteShell: TvShell? = null
    private var allowTimer: Job? = null
    /** In-flight icon fetch; cancelled when a tidy starts. */
    private var iconJob: Job? = null
    private var rebootConfirmed = false

    internal var backend: Backend? = null
    /** The open shell to the TV, or `null` while disconnected. */
    internal var shell: TvShell? = null
    /** Last snapshot read from the connected TV. */
    internal var snapshot: TvSnapshot? = null
    /** The loaded list, carrying the never-disable `keep` set. */
    internal var list: DebloatList? = null
    internal var log: ActionLog? = null
    internal var found: FoundTv? = null

    /** Serializes TV-bound work. */
    internal val tvLock = Mutex()

    // Iteration follows insertion order.
    private val queued: LinkedHashMap<Int, PickedFile> = LinkedHashMap()
    /** Picked files kept so they can be queued again without picking them anew. */
    private val retryable: MutableMap<Int, PickedFile> = LinkedHashMap()

    /** The dock and home app of the last install, used again when no
     *  offer is on screen. */
    private var lastDock: List<String> = emptyList()

    /** The last HomeApp a handover was started with. */
    private var lastApp = HomeApp.DALDANO

    init {
        // Saved TVs, newest first; an unreadable store yields an empty list.
        val saved = runCatching { store.knownTvs() }.getOrDefault(emptyList())
        // A TV with a later lastSeen is listed earlier.
        _ui.update { it.copy(languageCode = store.language(), savedTvs = saved.sortedByDescending { tv -> tv.lastSeen }) }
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

    /**
     * Saves and applies the language [code] ("en" or "zh"); other codes are
     * ignored and a failed save is reported as an error.
     */
    fun changeLanguage(code: String) {
        // Unsupported codes leave both the store and the UI state unchanged.
        if (code != "en" && code != "zh") return
        runCatching { store.saveLanguage(code) }
            .onSuccess { _ui.update { it.copy(languageCode = code) } }
            .onFailure {
                _ui.update {
                    it.copy(problem = "Could not save language preference. Please try again.")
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
        _ui.update { it.copy(desktop = DesktopState()) }
        desktopOperation(readDesktop())
    }

    /** The input-source profile matching the connected TV, or null without a snapshot. */
    internal fun inputProfile(): String? {
        // Null when there is no snapshot or the snapshot has no info.
        val info = snapshot?.info ?: return null
        return sourceProfiles().select(info)
    }

    /**
     * Installs the DaldaNo desktop package on the TV while holding the TV lock.
     *
     * Ignored while an install is already running.
     */
    fun installDaldaNoHome(previewOnly: Boolean = false) {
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
                            message = e.message,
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
        runStage(Stage.KEEP_STOCK) { stages -> stages.keepStock() }
    }

    fun refreshTvScreen() {
        // At most one screen watcher runs at a time.
        if (screenJob?.isActive == true) return
        val connectedShell = shell ?: return
        val tv = _ui.value.tv ?: return
        // Without a TV serial no watcher starts.
        val serial = tv.serial ?: return
        screenJob = viewModelScope.launch {
            refreshTvScreen(connectedShell, serial)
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
        desktopOperation(SaveDesktop(config, this))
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

    // ---------- desktop checks ----------

    /** Runs [action] on the connected TV under the TV lock and shows its JSON result. */
    private fun desktopOperation(action: suspend (TvShell) -> JSONObject) {
        _ui.update { it.copy(desktop = it.desktop?.copy(busy = true, message = null)) }
        viewModelScope.launch {
            try {
                val result = tvLock.withLock {
                    val sh = shell ?: error("Reconnect to your TV first.")
                    action(sh)
                }
                _ui.update {
                    it.copy(
                        desktop = it.desktop?.copy(
                            busy = false,
                            snapshot = result.toString(),
                            message = "Read back from TV."
                        )
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope still stops this coroutine instead of
                // being shown to the user as a failure.
                throw e
            } catch (e: Exception) {
                _ui.update {
                    it.copy(
                        desktop = it.desktop?.copy(
                            busy = false,
                            snapshot = null,
                            message = e.message
                                ?: "Connection lost. Reconnect and read the TV before trying again."
                        )
                    )
                }
            }
        }
    }

    /** Records the owner's own verdict for a check the phone cannot verify itself. */
    fun desktopEvidence(check: String, passed: Boolean) {
        // Only checks the owner can judge by eye are accepted. Any other name is ignored silently,
        // so phone-verified rows cannot be overridden.
        if (check !in setOf(
                "Physical remote Home", "Wake from standby", "Return after reboot",
                "HDMI picture and sound", "D-pad from every edge", "Debugging closed after use"
            )
        ) return
        // Ignored while a report is being collected, because the incoming report would replace
        // this edit.
        if (_ui.value.desktop?.busy == true) return
        _ui.update {
            // Rewrites only the table row that starts with "| $check |" and keeps every other line
            // as it is. With no report yet, nothing changes.
            val d = it.desktop
            it.copy(
                desktop = d?.copy(
                    report = d.report?.lineSequence()?.joinToString("\n") { line ->
                        if (line.startsWith("| $check |")) {
                            "| $check | ${if (passed) "PASS" else "FAIL"} (owner confirmed) |"
                        } else {
                            line
                        }
                    }
                )
            )
        }
    }

    /** Collects the full desktop report from the connected TV. */
    fun desktopReport() {
        // Stops a second collection from starting while one is still running.
        if (_ui.value.desktop?.busy == true) return
        _ui.update { it.copy(desktop = it.desktop?.copy(busy = true, message = null)) }
        viewModelScope.launch {
            try {
                // Holds the TV lock so report commands do not interleave with other commands sent
                // to the same shell.
                val report = tvLock.withLock {
                    // error() throws with this text, and the catch below shows it as the message.
                    val sh = shell ?: error("Reconnect to your TV first.")
                    DesktopReport(sh).collect()
                }
                _ui.update { it.copy(desktop = it.desktop?.copy(busy = false, report = report)) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _ui.update { it.copy(desktop = it.desktop?.copy(busy = false, message = e.message)) }
            }
        }
    }

    // ---------- the single transition entry ----------

    private fun wizard(e: WizardEvent) {
        val from = _ui.value.wizard
        // A null result means the event does not apply in the current state, so it is dropped.
        val to = WizardReducer.reduce(from, e) ?: return
        // An unchanged state produces no trace line and no update.
        if (to == from) return
        // Leaving the home screen cancels its Play Store work, so that work does not keep running
        // on other steps.
        if (from.step == Step.HOME_SCREEN && to.step != Step.HOME_SCREEN) {
            playStoreJob?.cancel()
        }
        trace.line("wizard ${from.step} -> ${to.step} (${e::class.simpleName})")
        _ui.update { it.copy(wizard = to) }
        // Entry actions run only when the step changes, not on updates within the same step.
        if (from.step != to.step) onEnter(to.step, from.step)
    }

    private fun onEnter(step: Step, from: Step) {
        when (step) {
            Step.CONNECT -> {
                // A saved TV picked by the user goes first; otherwise scan.
                val p = pendingSaved
                if (p != null) {
                    // Cleared before connecting, so a later return to CONNECT scans instead of
                    // reusing this TV.
                    pendingSaved = null
                    connect(ConnectEvent.Pick(p))
                } else {
                    connect(ConnectEvent.StartScan)
                }
            }
            Step.WELCOME -> disconnect()
            Step.DONE -> enterDone()
            Step.HOME_SCREEN -> enterHome()
            Step.HUB -> enterHub()
            // The review is rebuilt only when arriving from the hub. Other ways in keep the
            // existing review.
            Step.REVIEW -> if (from == Step.HUB) snapshot?.let { prepareReview(it) }
            Step.REMOTE -> enterRemote()
            Step.SEND_FILES -> {
                enterFiles()
                enterRemote()
            }
            Step.CHECK -> recheck()
            Step.SPACE -> enterSpace()
            Step.ADS -> enterAds()
            // Loading is skipped if a load is already in progress.
            Step.APPS -> if (_ui.value.apps.busy == null) loadApps()
            else -> Unit
        }
    }

    // ---------- onboarding ----------

    /** The single TV-kind question. */
    fun choose(kind: TvKind) = wizard(WizardEvent.Choose(kind))
    fun connectNew() {
        choose(TvKind.ANDROID_TV)
        // Returning users skip straight past onboarding.
        if (store.onboarded()) ready()
    }

    /** Checks the first few remembered TVs in the background. */
    fun probeSaved() {
        // At most the first five saved TVs are probed.
        val tvs = _ui.value.savedTvs.take(5)
        if (tvs.isEmpty()) return
        viewModelScope.launch {
            probeSaved(tvs, this@WizardViewModel)
        }
    }

    fun restoreTapped() = wizard(WizardEvent.RestoreTapped)
    fun ready() = wizard(WizardEvent.Ready)
    fun startOver() = wizard(WizardEvent.StartOver)
    fun openTidy() = wizard(WizardEvent.OpenTidy)
    fun openRemote() = wizard(WizardEvent.OpenRemote)
    fun openFiles() {
        _ui.update { it.copy(filesShowApps = false) }
        wizard(WizardEvent.OpenFiles)
    }

    fun openPush() {
        _ui.update { it.copy(filesShowApps = true) }
        wizard(WizardEvent.OpenFiles)
    }

    fun refreshLaunchableApps() {
        _ui.update { it.copy(remote = it.remote.copy(apps = emptyList())) }
        enterRemote()
    }

    // True (and a message shown) while a TV operation or file transfer is still running.
    private fun switchingBlocked(): Boolean {
        val ui = _ui.value
        val blocked = ui.wizard.busy ||
            ui.files.busy ||
            ui.space.clearing ||
            ui.ads.busy ||
            ui.apps.busy != null ||
            ui.done.restore is RestoreUi.Running ||
            ui.done.turningOn.isNotEmpty() ||
            ui.check.retidying ||
            ui.check.rebooting != null
        if (blocked) {
            _ui.update { it.copy(problem = "电视操作或文件传输尚未完成，请完成后再切换设备。") }
        }
        return blocked
    }

    // Bottom-tab switch: 2 is the connect tab, 1 opens the remote, 3 opens push.
    fun navigateMainTab(tab: Int) {
        // A busy wizard ignores every tab, before the broader checks for tab 2.
        if (_ui.value.wizard.busy) return
        if (tab == 2) {
            if (switchingBlocked()) return
            val step = _ui.value.wizard.step
            if (step == Step.CONNECT) {
                connect(ConnectEvent.StartScan)
                return
            }
            // Connected: show the connect step without resetting the wizard or the session.
            if (shell != null && snapshot != null) {
                _ui.update { it.copy(wizard = it.wizard.copy(step = Step.CONNECT)) }
                onEnter(Step.CONNECT, step)
                return
            }
            // StartOver is sent only when the wizard is past WELCOME.
            if (step != Step.WELCOME) wizard(WizardEvent.StartOver)
            connectNew()
            return
        }
        // Remote and push need a connected TV and no connect attempt in progress.
        if (shell != null && snapshot != null && connectJob?.isActive != true) {
            scanJob?.cancel()
            if (_ui.value.wizard.step == Step.CONNECT) {
                _ui.update { it.copy(wizard = it.wizard.copy(step = Step.HUB)) }
                enterHub()
            } else {
                toHub()
            }
            when (tab) {
                1 -> openRemote()
                3 -> openPush()
            }
            return
        }
        _ui.update { it.copy(problem = "请先连接电视，再使用遥控和应用投送。") }
    }

    fun openHomeScreen() = wizard(WizardEvent.OpenHomeScreen)
    fun openRestore() = wizard(WizardEvent.OpenRestore)
    fun toHub() {
        if (_ui.value.wizard.busy) {
            _ui.update {
                it.copy(
                    problem = "正在操作电视，请等待完成后再返回。"
                )
            }
            return
        }
        wizard(WizardEvent.ToHub)
    }
    fun openCheck() = wizard(WizardEvent.OpenCheck)
    fun openSpace() = wizard(WizardEvent.OpenSpace)
    fun openAds() = wizard(WizardEvent.OpenAds)
    fun openApps() = wizard(WizardEvent.OpenApps)
    // Saved-TV quick tile: remember the TV as already paired, then let the
    // wizard handle the ConnectSaved step.
    fun connectSaved(tv: KnownTv) {
        // Saved TVs are treated as already paired.
        pendingSaved = FoundTv(tv.host, tv.title, tv.model, paired = true)
        wizard(WizardEvent.ConnectSaved)
    }

    fun toDone() = wizard(WizardEvent.ToDone)

    fun dismissProblem() = _ui.update { it.copy(problem = null) }

    /**
     * In-app back. Returns true if the app consumed it, false to let the OS
     * handle it.
     */
    fun back(): Boolean {
        val ui = _ui.value
        if (ui.wizard.busy) {
            // Never let Back interrupt a running TV operation.
            _ui.update { it.copy(problem = "正在操作电视，请等待完成后再返回。") }
            return true
        }
        if (ui.wizard.step == Step.REVIEW && ui.review.all != null) {
            closeAllApps(); return true
        }
        // A TV is already connected, so Back from the scan list returns to the hub instead of
        // stepping the connect machine.
        if (
            ui.wizard.step == Step.CONNECT &&
            (ui.connect is ConnectState.Scanning || ui.connect is ConnectState.NothingFound) &&
            shell != null && snapshot != null
        ) {
            scanJob?.cancel()
            connectJob?.cancel()
            _ui.update { it.copy(wizard = it.wizard.copy(step = Step.HUB)) }
            enterHub()
            return true
        }
        // Other CONNECT phases go back through the connect machine.
        if (
            ui.wizard.step == Step.CONNECT &&
            ui.connect !is ConnectState.Scanning &&
            ui.connect !is ConnectState.Connected
        ) {
            connect(ConnectEvent.Back)
            return true
        }
        if (ui.wizard.step == Step.HOME_SCREEN && ui.home is HomeState.Look) {
            closeLook(); return true
        }
        if (ui.wizard.step == Step.HOME_SCREEN && ui.home is HomeState.WaitingForPlayStore) {
            cancelPlayStore(); return true
        }
        // Dry run of the reducer. Null means the wizard has no back target, so the OS handles
        // Back.
        if (WizardReducer.reduce(ui.wizard, WizardEvent.Back) == null) return false
        wizard(WizardEvent.Back)
        return true
    }

    /**
     * Runs the connect machine, logs state-class changes and starts or stops
     * the work tied to the new state.
     */
    fun connect(e: ConnectEvent) {
        // Only picking or typing a TV is blocked while work runs. Back and StartScan always go
        // through.
        if ((e is ConnectEvent.Pick || e is ConnectEvent.TypedIp) && switchingBlocked()) return
        // Back/StartScan always cancel any in-flight connect attempt and the allow timer.
        if (e is ConnectEvent.Back || e is ConnectEvent.StartScan) {
            connectJob?.cancel()
            allowTimer?.cancel()
        }
        val current = _ui.value.connect
        val next = ConnectMachine.reduce(current, e)
        // StartScan passes even when the state is unchanged, so pressing rescan while already
        // scanning still restarts discovery below.
        if (next == current && e !is ConnectEvent.StartScan) return
        if (next::class != current::class) trace.line("connect ${current::class.simpleName} -> ${next::class.simpleName}")
        _ui.update { it.copy(connect = next) }

        // Stop discovery when leaving Scanning (cancel the collector).
        if (next !is ConnectState.Scanning) scanJob?.cancel()

        // Scanning: (re)start discovery on entry. StartScan and Back always
        // restart; anything else only when we weren't already scanning.
        val enteredScan = next is ConnectState.Scanning
        // Discovery restarts on StartScan or Back, or when coming from a state other than
        // Scanning. Other events inside Scanning keep the running collector.
        val leaveScan = e is ConnectEvent.StartScan || e is ConnectEvent.Back || current !is ConnectState.Scanning
        if (enteredScan && leaveScan) startScan()

        // Connecting: start the connect for a newly chosen TV.
        if (next is ConnectState.Connecting) {
            val prev = current as? ConnectState.Connecting
            // Re-entering Connecting for the same TV does not start a second connect; only a
            // different TV does.
            if (prev == null || prev.tv != next.tv) startConnect(next.tv)
        }

        // Pairing: start pairing with the submitted code once it turns busy.
        if (next is ConnectState.Pairing && next.busy && (current as? ConnectState.Pairing)?.busy != true) {
            // Only SubmitCode may turn Pairing busy; the cast throws for any other event that
            // does.
            startPair(next.tv, (e as ConnectEvent.SubmitCode).code)
        }

        // After 30 s on PressAllow (entered from Connecting), offer a retry.
        val enteredAllow = next is ConnectState.PressAllow
        // The 30 s timer starts only on the Connecting -> PressAllow step. Staying in PressAllow
        // leaves it running, and any other state cancels it below.
        if (enteredAllow && current is ConnectState.Connecting) {
            allowTimer?.cancel()
            allowTimer = viewModelScope.launch { delay(30_000); connect(ConnectEvent.AllowRetryAvailable) }
        }
        if (!enteredAllow) allowTimer?.cancel()
    }

    // ---- discovery ----
    private suspend fun scanWindow() {
        // Each TV found goes through the connect machine, which merges repeat reports (Dedup).
        real().scan().collect(FoundTvCollector(this))
    }

    // Demo flavor: the demo TV joins the discovery list like a found one.
    private fun demoScan() {
        _ui.update { st ->
            val prev = st.connect as? ConnectState.Scanning ?: return@update st
            st.copy(connect = prev.copy(found = Dedup.add(prev.found, DemoBackend.DEMO, prev.knownHosts)))
        }
    }

    private fun startScan() {
        // Only one discovery collector runs at a time; a restart replaces the previous one.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            // Launched as a child of scanJob, so cancelling the scan also cancels the demo entry.
            if (demo != null) launch { demoScan() }
            // Discovery runs for a 20 s window.
            withTimeoutOrNull(20_000) { scanWindow() }
            trace.line("discovery window finished")
            connect(ConnectEvent.ScanDone)
        }
    }

    // The demo TV goes to the demo backend, every other TV to the real one.
    internal fun backendFor(tv: FoundTv): Backend =
        if (demo != null && tv.host == DemoBackend.DEMO.host) demo else real()

    private fun startConnect(tv: FoundTv) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val backend = backendFor(tv)
            val link = backend.connect(tv) { connect(ConnectEvent.AwaitingAllow) }
            // A newer connect, pair or disconnect may have cancelled this job while connect() was
            // suspended; stop before touching shared state.
            ensureActive()
            val shell = link.shell
            if (link.attempt == Attempt.CONNECTED && shell != null) {
                if (!onLinked(backend, tv, shell)) {
                    connect(
                        ConnectEvent.Result(
                            Attempt.FAILED,
                            "\u5df2\u8fde\u63a5\uff0c\u4f46\u672a\u80fd\u8bfb\u53d6\u7535\u89c6\u4fe1\u606f\uff0c\u8bf7\u91cd\u8bd5\u8fde\u63a5\u3002",
                        )
                    )
                    // Skip the final result below, which would otherwise report the link's
                    // CONNECTED attempt after the failure.
                    return@launch
                }
            }
            connect(ConnectEvent.Result(link.attempt, link.message))
        }
    }

    private fun startPair(tv: FoundTv, code: String) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch {
            val backend = backendFor(tv)
            val link = backend.pair(tv, code)
            // Same guard as in startConnect: a cancelled pairing must not install its shell.
            ensureActive()
            val shell = link.shell
            if (link.attempt == Attempt.CONNECTED && shell != null) {
                if (!onLinked(backend, tv, shell)) {
                    connect(
                        ConnectEvent.Result(
                            Attempt.FAILED,
                            "\u5df2\u8fde\u63a5\uff0c\u4f46\u672a\u80fd\u8bfb\u53d6\u7535\u89c6\u4fe1\u606f\uff0c\u8bf7\u91cd\u8bd5\u8fde\u63a5\u3002",
                        )
                    )
                    return@launch
                }
            }
            connect(ConnectEvent.Result(link.attempt, link.message))
        }
    }

    /** Reads the TV over [s] and makes it the current one; false if the read failed. */
    private suspend fun onLinked(b: Backend, tv: FoundTv, s: TvShell): Boolean {
        val snapshot = try {
            tvLock.withLock { TvReader.snapshot(s) }
        } catch (e: Exception) {
            // Cancellation must propagate so a superseded attempt stops quietly instead of being
            // traced and reported as a failed read.
            if (e is CancellationException) throw e
            trace.line("snapshot failed: $e")
            // The failed shell never becomes current, so close it here; the previous shell and
            // state stay as they were.
            b.close(s)
            return false
        }
        val old = shell
        // Identity check: relinking over the same shell keeps review, tidy and file state.
        if (old !== s) {
            // A new shell: drop everything tied to the previous one.
            backend?.close(old)
            remote?.close()
            remote = null
            remoteShell = null
            remoteAppsJob?.cancel()
            queued.clear()
            retryable.clear()
            iconJob?.cancel()
            _ui.update {
                it.copy(
                    review = ReviewState(),
                    tidy = TidyState(),
                    done = DoneState(),
                    labels = emptyMap(),
                    remote = RemoteState(),
                    files = FilesState(),
                    check = CheckState(),
                    space = SpaceState(),
                    ads = AdsState(),
                    apps = AppsState(),
                    icons = emptyMap(),
                )
            }
        }
        backend = b
        shell = s
        found = tv
        // Cleared so a list matched for the previous TV never survives; loadLabels sets it again
        // only on a match.
        list = null
        this.snapshot = snapshot
        log = store.actionLog(snapshot.info.serial)
        val summary = TvSummary(
            tv.name ?: snapshot.info.displayName,
            tv.model ?: snapshot.info.displayName,
            tv.host,
            snapshot.info.serial,
            snapshot.info.sdk,
            snapshot.info.release,
        )
        store.remember(KnownTv(summary.serial, summary.title, summary.model, tv.host, System.currentTimeMillis()))
        store.markOnboarded()
        trace.line("tv ${snapshot.info.displayName} sdk ${snapshot.info.sdk} home ${snapshot.home}")
        screenJob?.cancel()
        _ui.update { it.copy(tv = summary, tvScreen = null) }
        // Either field matching counts, ignoring case.
        val amazon = snapshot.info.manufacturer.equals("Amazon", ignoreCase = true) ||
            snapshot.info.brand.equals("Amazon", ignoreCase = true)
        // Labels are loaded before the Connected event so the next step can show them.
        loadLabels(snapshot)
        wizard(WizardEvent.Connected(amazon))
        return true
    }

    private fun loadLabels(snap: TvSnapshot) {
        val list = ModelMatcher.match(snap.info, lists().lists, installed = snap.installed)
            .firstOrNull()?.list ?: return
        this.list = list
        // For a package listed more than once, the last occurrence wins, so an optional entry's
        // label overrides a main entry's label.
        val labels = (list.entries + list.optional).associate { it.pkg to AppLabels.label(it.pkg, it.note) }
        // Merged, not replaced: existing labels stay and new ones win on the same package.
        _ui.update { it.copy(labels = it.labels + labels) }
    }

    private fun disconnect() {
        scanJob?.cancel()
        connectJob?.cancel()
        allowTimer?.cancel()
        // Closed while shell still holds the value; it is nulled just after.
        backend?.close(shell)
        shell = null
        snapshot = null
        remote?.close()
        remote = null
        remoteShell = null
        remoteAppsJob?.cancel()
        // Only these settings-like fields survive; every other field returns to its UiState
        // default.
        _ui.update {
            UiState(
                languageCode = it.languageCode,
                settingsUpdate = it.settingsUpdate,
                wizard = it.wizard,
                update = it.update,
                savedTvs = it.savedTvs,
                online = it.online,
            )
        }
        probeSaved()
    }

    private suspend fun reconnect(): Boolean {
        val b = backend ?: return false
        var target = found ?: return false
        // Drop the old shell first so nothing else uses a dead link while the retries run.
        backend?.close(shell); shell = null
        trace.line("reconnecting to ${target.host}")
        // Up to 8 tries with 3 s between them: at least 24 s of waiting, plus connect time and up
        // to 6 s of lookup, before giving up.
        repeat(8) { i ->
            val link = b.connect(target) {}
            if (link.attempt == Attempt.CONNECTED && link.shell != null) {
                shell = link.shell; trace.line("reconnected after ${i + 1} tries"); return true
            }
            // The TV may have changed its address: on the fourth try, look it up again by name.
            if (i == 3 && target.name != null) {
                val name = target.name
                // The lookup is capped at 6 s so it cannot stall the retry loop. On timeout or no
                // match, the old host is kept.
                val moved = withTimeoutOrNull(6_000) {
                    reconnectMoved(b, name, target)
                }
                if (moved != null) {
                    target = target.copy(host = moved.host)
                    // Saved so later reconnects start from the new host.
                    found = target
                    trace.line("tv moved to ${target.host}")
                }
            }
            delay(3000)
        }
        trace.line("reconnect gave up"); return false
    }

    private fun enterHub() {
        _ui.update {
            it.copy(
                done = it.done.copy(records = log?.records() ?: emptyList()),
                remote = RemoteState(it.remote.apps, it.remote.pinned)
            )
        }
        _ui.update { s -> s.copy(savedTvs = runCatching { store.knownTvs() }.getOrDefault(s.savedTvs).sortedWith(KnownTvRecentFirstComparator())) }
    }

    private fun remoteFor(s: TvShell): Remote {
        // Compared by identity: a new shell, even to the same TV, gets a fresh Remote, and the old
        // one is closed first.
        if (remoteShell !== s) {
            remote?.close()
            remote = Remote(s)
            remoteShell = s
        }
        return remote!!
    }

    private fun enterRemote() {
        // A loaded list is reused. A failed load leaves it empty, so the next visit tries again.
        if (_ui.value.remote.apps.isNotEmpty()) return
        // Stops an earlier load from overwriting this one's results.
        remoteAppsJob?.cancel()
        _ui.update { it.copy(remote = it.remote.copy(loading = true)) }
        remoteAppsJob = viewModelScope.launch {
            val raw = withRemote { remoteApps(it) } ?: emptyList()
            val builtIn = _ui.value.labels
            val apps = raw.map { RemoteApp(it.pkg, it.component, builtIn[it.pkg] ?: AppLabels.label(it.pkg)) }
                .sortedBy { it.label }
            // Null when no TV serial is known or the store read fails.
            val pinned = _ui.value.tv?.serial?.let { runCatching { store.pinnedApps(it) }.getOrNull() }
            _ui.update { it.copy(remote = it.remote.copy(apps = apps, pinned = pinned, loading = false)) }
            fetchIcons(apps.map { it.pkg })
        }
    }

    fun press(key: RemoteKey) {
        viewModelScope.launch { withRemote { it.pressKey(key) } }
    }

    fun type(text: String) {
        if (TextInput.unsupported(text)) {
            _ui.update {
                it.copy(remote = it.remote.copy(
                    message = "Some characters (like emoji or accents) can't be typed on the TV and were left out."))
            }
        }
        viewModelScope.launch { withRemote { it.type(text) } }
    }

    private fun setPinned(list: List<String>) {
        _ui.update { it.copy(remote = it.remote.copy(pinned = list)) }
        // UI state changes even if saving fails.
        _ui.value.tv?.serial?.let { runCatching { store.savePinned(it, list) } }
    }

    fun togglePin(pkg: String) {
        val cur = _ui.value.remote
        val order = cur.apps.map { it.pkg }
        setPinned(RemoteBar.toggle(order, cur.pinned, pkg))
    }

    // ---- Remote helper ----------------------------------------

    /** Move a pinned app by [delta] places and store the new pin order. */
    fun movePin(pkg: String, delta: Int) {
        val remote = _ui.value.remote
        val installed = remote.apps.map { it.pkg }
        setPinned(RemoteBar.move(installed, remote.pinned, pkg, delta))
    }

    /** Launch an app through the remote helper. */
    fun launchApp(app: RemoteApp) {
        viewModelScope.launch { withRemote(launchAppRun(app)) }
    }

    /** Clear the remote's message. */
    fun dismissRemoteMessage() {
        _ui.update { it.copy(remote = it.remote.copy(message = null)) }
    }

    /**
     * Run a call against the remote helper. Reconnects when there is no shell and tries once more
     * after a lost connection; returns null and shows a message when the TV can't be reached.
     */
    private suspend fun <T> withRemote(block: suspend (Remote) -> T): T? {
        // At most two passes: the first may lose the connection, and the second reconnects and
        // retries once; a second loss falls through to the message below.
        repeat(2) {
            val shell = shell ?: run {
                _ui.update { it.copy(remote = it.remote.copy(reconnecting = true)) }
                val restored = reconnect()
                _ui.update { it.copy(remote = it.remote.copy(reconnecting = false)) }
                // This reads the property, which reconnect() is expected to set; a true result
                // with no shell still counts as a failure.
                if (!restored || shell == null) {
                    _ui.update {
                        it.copy(
                            remote = it.remote.copy(
                                message = "The TV stopped answering. Check it's on and on the same network."
                            )
                        )
                    }
                    return null
                }
                // The non-null check just above makes this assertion hold.
                shell!!
            }
            try {
                return block(remoteFor(shell))
            } catch (e: TvConnectionLost) {
                trace.line("remote: ${e.message}")
                // The Remote and its shell are dropped together, so remoteFor() builds a fresh one
                // on the next shell.
                remote?.close(); remote = null; remoteShell = null
                // Clearing the shell makes the next pass take the reconnect branch instead of
                // reusing the dead shell.
                this.shell = null
                // Loop around: the next pass reconnects, then tries once more.
            }
        }
        // Reached only when both passes ended in a lost connection.
        _ui.update {
            it.copy(
                remote = it.remote.copy(
                    message = "The TV stopped answering. Check it's on and on the same network."
                )
            )
        }
        return null
    }

    private fun runCheck() {
        val log = log ?: return
        _ui.update {
            it.copy(check = it.check.copy(running = true))
        }
        viewModelScope.launch {
            val report = withShell { runCheckReport(it, log) }
            trace.line("check: $report")
            _ui.update {
                it.copy(
                    check = it.check.copy(
                        running = false,
                        report = report,
                        message = if (report == null)
                            RestoreUi.Finished(
                                "The TV stopped answering. Check it's on and on the same network.", false,
                            )
                        else it.check.message,
                    )
                )
            }
        }
    }

    /** Turn a remote helper package back on, then run the check again. */
    fun turnOnRemoteHelper(pkg: String) {
        val log = log ?: return
        // This stops a second tap from starting overlapping work while a check is already running.
        if (_ui.value.check.running) return
        _ui.update { it.copy(check = it.check.copy(running = true)) }
        viewModelScope.launch {
            val outcome = withShell { Restorer(it, log).enableOnly(setOf(pkg)) }
            trace.line("turn on remote helper $pkg: $outcome")
            // running is cleared before runCheck(), which sets it again for its own run.
            _ui.update { it.copy(check = it.check.copy(running = false)) }
            runCheck()
        }
    }

    /** Turn off again the apps the last check found to tidy, then run the check again. */
    fun retidy() {
        val report = _ui.value.check.report ?: return
        val log = log ?: return
        val snapshot = snapshot ?: return
        // With nothing listed to tidy, no busy state or message change happens.
        if (report.toTidy.isEmpty()) return
        wizard(WizardEvent.Busy(true))
        _ui.update {
            // The old message is cleared so a stale result doesn't show while tidying.
            it.copy(check = it.check.copy(retidying = true, message = null))
        }
        viewModelScope.launch {
            val outcome = withShell { retidyOutcome(it, snapshot, log, report) }
            trace.line("re-tidy: $outcome")
            // A null outcome counts as zero apps turned off.
            val off = outcome?.results?.count { it.isOff } ?: 0
            _ui.update {
                it.copy(
                    check = it.check.copy(
                        retidying = false,
                        message = when (outcome) {
                            is DebloatOutcome.Finished -> RestoreUi.Finished(
                                "Cleaned up again: $off ${if (off == 1) "app" else "apps"} turned off.", true,
                            )
                            is DebloatOutcome.Stopped -> RestoreUi.Finished("Stopped: ${outcome.reason}", false)
                            else -> RestoreUi.Finished(
                                "The TV stopped answering. Check it's on, then try again.", false,
                            )
                        },
                    )
                )
            }
            // Busy is released before the new check, so the wizard isn't held busy while it runs.
            wizard(WizardEvent.Busy(false))
            // The check runs again so the report shows the state after re-tidying.
            runCheck()
        }
    }

    fun rebootTest() {
        // With no backend or found TV, this returns before marking the wizard busy.
        val b = backend ?: return; val f = found ?: return
        wizard(WizardEvent.Busy(true))
        _ui.update {
            it.copy(
                check = it.check.copy(
                    rebooting = "Restarting your TV…",
                    message = null,
                ),
            )
        }
        viewModelScope.launch {
            // A failed reboot command is ignored, so the wait and reconnect still run.
            shell?.let { sh ->
                runCatching { tvLock.withLock { sh.run(Commands.REBOOT) } }
            }
            // The old shell is closed and cleared before polling, so nothing uses it while the TV
            // is down.
            b.close(shell); shell = null
            trace.line("reboot test: restarting")
            // Worst case is about 15 s + 36 × 5 s = 195 s before giving up, plus the time each
            // connect takes.
            delay(15_000)
            // Poll every 5 s, up to 36 times, until the TV accepts a connection again.
            var back = false
            val attempts = 36
            for (i in 1..attempts) {
                // Minutes left rounds down, then adds one. At i=1 it is 35*5/60+1 = 3, and at i=36
                // it is 1, so it never shows 0.
                _ui.update { it.copy(check = it.check.copy(rebooting = "Waiting for your TV to start… ${(attempts - i) * 5 / 60 + 1} min left")) }
                val link = runCatching { b.connect(f) {} }.getOrNull()
                if (link != null && link.attempt == Attempt.CONNECTED && link.shell != null) {
                    shell = link.shell; back = true; break
                }
                delay(5_000)
            }
            trace.line("reboot test: back=$back")
            if (back) runCatching { tvLock.withLock { shell?.let { snapshot = TvReader.snapshot(it) } } }
            _ui.update {
                it.copy(check = it.check.copy(
                    rebooting = null,
                    message = if (back) null else RestoreUi.Finished(
                        "Your TV hasn't come back yet. Check it's on, then reconnect from the first screen.", false),
                ))
            }
            wizard(WizardEvent.Busy(false))
            // The check runs only once the snapshot is refreshed and busy is cleared.
            if (back) runCheck()
        }
    }

    /** Run [block] on a live shell under [tvLock], reconnecting when no shell is open.
     *  A lost connection drops the shell and is tried again, at most two attempts in all.
     *  Returns null when no shell can be had. */
    private suspend fun <T> withShell(block: suspend (TvShell) -> T): T? {
        repeat(2) {
            // Reconnect happens outside tvLock; only the block runs under the lock.
            var current = shell ?: if (reconnect()) shell else null
            if (current == null) return null
            try {
                return tvLock.withLock { block(current) }
            } catch (e: TvConnectionLost) {
                // Dropping the shell makes the second attempt reconnect instead of reusing the
                // lost one.
                trace.line("lost: ${e.message}"); shell = null
            }
        }
        return null
    }

    // ── Rescue ────────────────────────────────────────────────────────────────
    fun startRescue(saved: KnownTv) {
        wizard(WizardEvent.OpenRescue)
        // Cancelling first keeps a single rescue loop running.
        rescueJob?.cancel()
        _ui.update { it.copy(rescue = RescueState(saved)) }
        rescueJob = viewModelScope.launch { StartRescue(saved, this@WizardViewModel)(this) }
    }

    fun recheck() {
        _ui.update { it.copy(check = it.check.copy(message = null)) }
        runCheck()
    }

    fun stopRescue() {
        rescueJob?.cancel()
        wizard(WizardEvent.Back)
    }

    // ── Files screen ─────────────────────────────────────────────────────────
    private fun enterFiles() {
        if (_ui.value.files.busy) return
        viewModelScope.launch {
            // Without an open shell, free space is left as it was, with no reconnect.
            val s = shell ?: return@launch
            // A failed query shows as null free space rather than an error.
            val free = runCatching { tvLock.withLock { FileSender(s).freeBytes() } }.getOrNull()
            _ui.update { it.copy(files = it.files.copy(freeBytes = free)) }
        }
    }

    /** Add the chosen files to the send list and the queue; starts draining the
     *  queue unless a send is already running. Queued files are also kept as retryable. */
    fun sendFiles(picked: List<PickedFile>) {
        if (picked.isEmpty()) return
        // Ids come from a counter that only grows, so they stay unique across calls and never
        // collide as map keys.
        val items = picked.map { SendItem(nextFileId++, it.name, it.size) }
        // Pairs each new id with the picked file at the same index.
        val files = items.indices.associate { item ->
            items[item].id to picked[item]
        }
        _ui.update { it.copy(files = it.files.copy(items = it.files.items + items)) }
        // While a send is active the files are only queued, so no second drain job is started.
        if (sendJob?.isActive == true) {
            queued.putAll(files)
            retryable.putAll(files)
        } else {
            queued.putAll(files)
            retryable.putAll(files)
            sendJob = viewModelScope.launch { drainQueue() }
        }
    }

    private fun setItem(id: Int, f: (SendItem) -> SendItem) = _ui.update { state ->
        state.copy(files = state.files.copy(items = state.files.items.map { if (it.id == id) f(it) else it }))
    }

    private suspend fun drainQueue() {
        while (queued.isNotEmpty()) {
            val entry = queued.entries.first()
            val id = entry.key
            val file = entry.value
            // Removed before sending, so cancelling this id mid-transfer leaves the queue
            // unchanged and the item keeps its current status.
            queued.remove(id)
            val item = _ui.value.files.items.find { it.id == id }
            if (item?.status == SendStatus.CANCELLED) continue

            setItem(id) { it.copy(status = SendStatus.SENDING) }
            // Stays Disconnected if no shell could be obtained, which marks the item FAILED.
            var result: SendResult = SendResult.Disconnected

            // At most two attempts; a lost connection drops the shell so the next attempt reconnects.
            var attempt = 0
            while (attempt < 2) {
                // Reads the shell again only after reconnect() reports success.
                val tv = shell ?: if (reconnect()) shell else null
                if (tv == null) break
                result = tvLock.withLock {
                    val sender = FileSender(tv)
                    // If listing existing names fails, the send proceeds as if none were taken.
                    val taken = runCatching { sender.takenNames() }.getOrDefault(emptySet()).toMutableSet()
                    sender.send(file.name, file.size, file.open, taken) { copied ->
                        setItem(id) { it.copy(sent = copied) }
                    }
                }
                // Only Disconnected is retried; Sent and NoSpace are final.
                if (result !is SendResult.Disconnected) break
                shell = null
                attempt++
            }

            trace.line("send ${file.size} bytes: $result")

            setItem(id) { old ->
                when (val r = result) {
                    is SendResult.Sent -> old.copy(
                        sent = old.size,
                        status = SendStatus.SENT,
                        remotePath = r.remotePath.substringAfterLast('/'),
                    )
                    is SendResult.NoSpace -> old.copy(status = SendStatus.NO_SPACE)
                    SendResult.Disconnected -> old.copy(status = SendStatus.FAILED)
                }
            }
        }
        enterFiles()
    }

    /** Drops a file from the queue and marks it cancelled if it was still waiting. */
    fun cancelFile(id: Int) {
        queued.remove(id)
        setItem(id) { if (it.status == SendStatus.WAITING) it.copy(status = SendStatus.CANCELLED) else it }
    }

    /** Re-queues a file. Pass the PickedFile again if it is not in [retryable]. */
    fun retryFile(id: Int, file: PickedFile? = null) {
        val item = _ui.value.files.items.find { it.id == id } ?: return
        val pick = file ?: retryable[id] ?: return
        // Copies the snapshot read above, resetting progress to 0 whatever the current state.
        setItem(id) { item.copy(sent = 0L, status = SendStatus.WAITING) }
        queued[id] = pick
        // A running drain picks up the new entry, because its loop rechecks the queue.
        if (sendJob?.isActive != true) sendJob = viewModelScope.launch { drainQueue() }
    }

    /** Saves a backup of the TV's current state, then matches a list and fills the review screen. */
    private fun prepareReview(snap: TvSnapshot) {
        viewModelScope.launch {
            // Starting a new review resets the whole review state, dropping any earlier selection.
            _ui.update { it.copy(review = ReviewState(backup = BackupStatus.Running)) }
            val shell = this@WizardViewModel.shell ?: return@launch
            try {
                // The backup reads through the shared shell, so it holds tvLock to keep other TV
                // commands from interleaving with it.
                val backup = tvLock.withLock {
                    TvReader.backup(shell, snap, System.currentTimeMillis())
                }
                store.saveBackup(backup)
                trace.line("backup saved: ${backup.packages.size} packages, ${backup.disabled.size} already off")
            } catch (e: Exception) {
                // Rethrown so a cancelled scope stops the coroutine instead of being reported as a
                // failed backup.
                if (e is CancellationException) {
                    throw e
                }
                trace.line("backup failed: $e")
                _ui.update { s ->
                    s.copy(
                        review = s.review.copy(
                            backup = BackupStatus.Failed(
                                if (e is TvConnectionLost) {
                                    "The TV stopped answering while saving the backup."
                                } else {
                                    "The backup couldn't be saved."
                                }
                            )
                        )
                    )
                }
                // Without a saved backup the review stops here and no list is matched.
                return@launch
            }

            // Only the best match is used; list becomes null when nothing matches.
            val match = ModelMatcher.match(snap.info, lists().lists, installed = snap.installed).firstOrNull()
            list = match?.list
            if (match == null) {
                trace.line("no list for ${snap.info.displayName}")
                _ui.update { s -> s.copy(review = s.review.copy(backup = BackupStatus.Saved, noList = true)) }
                return@launch
            }

            trace.line("list ${match.list.id} score ${match.score} overlap ${match.overlap}")
            // Packages already disabled are left out of the candidates.
            val candidates = Grouping.candidates(match.list, snap.installed - snap.disabled, snap.liveProtected)
            // Installed list apps that stay because they're protected or the home app.
            val listLabels = (match.list.entries + match.list.optional).asSequence()
                .filter { snap.installed.contains(it.pkg) }
                .filter {
                    Protected.isProtected(it.pkg, snap.liveProtected, match.list.keep) ||
                        Launchers.isHomeApp(it.pkg)
                }
                .map { AppLabels.label(it.pkg, it.note) }
                .distinct()
                .sorted()
                .toList()
            // A short list is topped up with candidates from the other lists.
            val more = if (candidates.size >= 5) {
                emptyList()
            } else {
                // Packages on the matched list are excluded so nothing is offered twice. With 4
                // candidates this runs; with 5 or more it is skipped.
                Grouping.moreCandidates(
                    lists().lists,
                    snap.installed - snap.disabled,
                    snap.liveProtected,
                    match.list.keep,
                    (match.list.entries + match.list.optional).map { it.pkg }.toSet(),
                )
            }
            if (more.isNotEmpty()) {
                trace.line("only ${candidates.size} on the list; ${more.size} more from other lists")
            }

            // Icons load on the IO dispatcher alongside the state update below.
            fetchIcons(candidates.map { it.pkg })
            _ui.update { s ->
                val tvModel = s.tv?.model?.takeIf { it.isNotBlank() }
                s.copy(
                    review = ReviewState(
                        backup = BackupStatus.Saved,
                        listTitle = match.list.title,
                        exact = match.exact,
                        candidates = candidates,
                        selected = candidates.filter { it.selected }.map { it.pkg }.toSet(),
                        kept = listLabels,
                        moreAvailable = more,
                        yourTv = tvModel,
                    ),
                    labels = s.labels + candidates.associate { it.pkg to it.label },
                )
            }
        }
    }

    /**
     * Does nothing until a snapshot exists.
     */
    fun retryBackup() {
        val snap = snapshot
        if (snap == null) {
            return
        }

        prepareReview(snap)
    }

    private fun fetchIcons(pkgs: List<String>) {
        // Without an icon source no icons are fetched.
        val fromApk = this.iconFromApk ?: return
        // Any earlier icon job is cancelled, so only one fetch runs at a time.
        iconJob?.cancel()
        iconJob = viewModelScope.launch(Dispatchers.IO) {
            fetchIcons(pkgs, fromApk)
        }
    }

    fun toggleApp(pkg: String) {
        _ui.update { s ->
            val selected = s.review.selected
            val next = if (pkg in selected) {
                selected - pkg
            } else {
                selected + pkg
            }
            s.copy(review = s.review.copy(selected = next))
        }
    }

    fun showMoreApps() {
        val more = _ui.value.review.moreAvailable
        if (more.isEmpty()) {
            return
        }

        trace.line("show more apps: ${more.size}")
        _ui.update { s ->
            s.copy(
                review = s.review.copy(extra = more),
                labels = s.labels + more.associate { it.pkg to it.label },
            )
        }

        fetchIcons(more.map { it.pkg })
    }

    /**
     * Only the matched list's candidates are affected, not apps shown through showMoreApps.
     */
    fun toggleGroup(group: Group, on: Boolean) {
        _ui.update { s ->
            val pkgs = s.review.candidates
                .filter { it.group == group }
                .map { it.pkg }
                .toSet()
            val selected = s.review.selected
            s.copy(
                review = s.review.copy(
                    selected = if (on) {
                        selected + pkgs
                    } else {
                        selected - pkgs
                    }
                )
            )
        }
    }

    fun startTidy() = startTidy(confirmed = false)

    fun confirmPermanent() = startTidy(confirmed = true)

    /**
     * Emptying confirmPermanent closes the confirmation without starting the tidy.
     */
    fun cancelPermanent() = _ui.update { it.copy(review = it.review.copy(confirmPermanent = emptyList())) }

    /**
     * Starts the tidy from the review step. Picked apps of the user's own tier need
     * [confirmed]; without it they are parked in the review state for confirmation.
     */
    private fun startTidy(confirmed: Boolean) {
        if (_ui.value.wizard.step != Step.REVIEW || _ui.value.wizard.busy) return
        val review = _ui.value.review
        // A tidy needs a saved backup and at least one selected app.
        if (review.backup != BackupStatus.Saved || review.selected.isEmpty()) return
        val rows = review.all?.rows.orEmpty()
        val yoursPicked = rows.filter { it.tier == Tier.YOURS && it.pkg in review.selected }.map { it.pkg }
        // Unconfirmed own-tier picks stop the tidy here, so nothing is cancelled or started until
        // a confirmed call.
        if (yoursPicked.isNotEmpty() && !confirmed) {
            _ui.update { it.copy(review = it.review.copy(confirmPermanent = yoursPicked)) }
            return
        }
        // The icon fetch is stopped before the tidy starts.
        iconJob?.cancel()
        val rowCandidates = rows.filter { !it.locked }
            .map { Candidate(it.pkg, it.label, it.note, it.group, it.selected, !it.selected) }
        // First occurrence of a package wins: list candidates, then extras, then all-apps rows.
        val order = (review.candidates + review.extra + rowCandidates)
            .distinctBy { it.pkg }
            .filter { it.pkg in review.selected }
        // Picks of the user's own tier are removed even when uninstall is off; only the rest of
        // the selection depends on the toggle.
        val remove = (if (review.uninstall) review.selected else emptySet()) + yoursPicked
        val allowKept = rows.filter { it.keptByList && it.pkg in review.selected }.map { it.pkg }.toSet()
        trace.line("tidy: ${order.size} apps, uninstall ${remove.size}, kept-by-list picked ${allowKept.size}")
        // Clearing pending picks dismisses any confirmation prompt; the previous done screen is
        // hidden for the new run.
        _ui.update {
            it.copy(
                review = it.review.copy(confirmPermanent = emptyList()),
                tidy = TidyState(order),
                done = it.done.copy(shown = false),
            )
        }
        wizard(WizardEvent.StartTidy)
        viewModelScope.launch {
            runTidy(order.map { it.pkg }, remove, allowKept)
        }
    }

    /**
     * Opens the all-apps overlay: builds its rows from the snapshot, the list catalogue
     * and the device's facts report, then fetches icons.
     */
    fun openAllApps() {
        val snapshot = snapshot ?: return
        if (_ui.value.review.all != null) return
        // The empty overlay state is set before the fetch so that a second call returns at the
        // check above instead of starting another build.
        _ui.update { it.copy(review = it.review.copy(all = AllAppsState())) }

        viewModelScope.launch {
            val report = withShell(openAllAppsFacts())
            // With no facts report, no package counts as the user's own.
            val yours = report?.apps?.filterValues { it.yours }?.keys ?: emptySet()
            val rows = AllApps.build(list, lists().lists, snapshot.installed, snapshot.disabled, yours, snapshot.liveProtected,)
            trace.line("all apps: ${rows.size}, ${rows.groupingBy { it.group }.eachCount()}")

            _ui.update {
                val labelFill = rows.associate { it.pkg to it.label }
                // Only fill in if the overlay was not closed meanwhile.
                if (it.review.all != null) {
                    // In the label merge the existing labels win over the freshly built ones
                    // wherever a package appears in both.
                    it.copy(review = it.review.copy(all = AllAppsState(loading = false, rows = rows, facts = report?.apps.orEmpty())), labels = labelFill + it.labels)
                } else {
                    it
                }
            }
            // Locked rows get no icons.
            fetchIcons(rows.filter { !it.locked }.map { it.pkg })
        }
    }

    /** Close the all-apps overlay. */
    fun closeAllApps() {
        _ui.update { it.copy(review = it.review.copy(all = null)) }
    }

    /** Whether the tidy also uninstalls the selection. */
    fun setUninstall(on: Boolean) {
        _ui.update { it.copy(review = it.review.copy(uninstall = on)) }
    }

    /** Re-check the app list unless a load is running. */
    fun refreshApps() {
        val apps = _ui.value.apps
        // A non-null busy value means a load is still running.
        if (apps.busy != null) return
        loadApps(null)
    }

    /** Re-scan the device space unless a clear is running. */
    fun refreshSpace() {
        val space = _ui.value.space
        if (space.clearing) return
        enterSpace()
    }

    /** Re-scan ad apps unless a scan is running. */
    fun refreshAds() {
        if (_ui.value.ads.busy) return
        enterAds()
    }

    // --- All apps -------------------------------------------------------------

    /** Re-reads the TV's packages and facts and rebuilds the All apps rows. */
    private fun loadApps(message: RestoreUi.Finished? = null) {
        // Without a snapshot there is no TV to read, so the state is left untouched.
        if (snapshot == null) return
        _ui.update { it.copy(apps = AppsState(message = message)) }
        viewModelScope.launch {
            val fresh = withShell(loadAppsFresh())
            if (fresh == null) {
                _ui.update {
                    it.copy(apps = AppsState(loading = false,
                        message = RestoreUi.Finished(
                            "暂未读到电视应用，请检查电视连接后重新读取。", ok = false)))
                }
                return@launch
            }
            // The snapshot is only replaced after a successful read, so a failed read keeps the
            // old one.
            snapshot = fresh
            val facts = withShell { it.readFacts() }
            // If the facts can't be read, no app counts as the user's own.
            val yours = facts?.apps?.filterValues { it.yours }?.keys ?: emptySet()
            val built = AllApps.build(
                manifest = list,
                rules = lists().lists,
                installed = fresh.installed,
                disabledNow = fresh.disabled,
                yours = yours,
                liveProtected = fresh.liveProtected,
            )
            _ui.update { ui ->
                ui.copy(
                    // Add the new rows' labels; labels already known are kept.
                    labels = built.associate { it.pkg to it.label } + ui.labels,
                    apps = AppsState(
                        loading = false,
                        rows = built,
                        facts = facts?.apps ?: emptyMap(),
                        message = message,
                    ),
                )
            }
            fetchIcons(built.filter { !it.locked }.map { it.pkg })
        }
    }

    /** Opens the detail view for `pkg`. */
    fun openApp(pkg: String) {
        _ui.update { it.copy(apps = it.apps.copy(open = pkg)) }
    }

    /** Closes the open app detail view. */
    fun closeApp() {
        _ui.update { it.copy(apps = it.apps.copy(open = null)) }
    }

    /** Turns an app off, or uninstalls it when [uninstall] is set or it's the user's own app. */
    fun changeApp(pkg: String, uninstall: Boolean) {
        val snap = snapshot ?: return
        val lg = log ?: return
        val row = _ui.value.apps.rows.firstOrNull { it.pkg == pkg } ?: return
        // Only one change runs at a time, and locked rows are never changed.
        if (row.locked || _ui.value.apps.busy != null) return
        // A YOURS row always uninstalls.
        val doUninstall = uninstall || row.tier == Tier.YOURS
        // A row kept by the list is allowed explicitly for this change.
        val allowKept = if (row.keptByList) setOf(pkg) else emptySet()
        // Busy is set before the launch so that a second tap is turned away by the check above.
        _ui.update { it.copy(apps = it.apps.copy(open = null, busy = pkg, message = null)) }
        viewModelScope.launch {
            val outcome = withShell { changeOutcome(it, snap, lg, pkg, allowKept, doUninstall) }
            trace.line("app $pkg uninstall=$doUninstall: $outcome")
            // The label is read after the change so that a label learned meanwhile wins over the
            // row's.
            val name = _ui.value.labels[pkg] ?: row.label
            // Only the first result is looked at. Any other outcome, or an empty result list, ends
            // in the "wouldn't turn off" message.
            val r = (outcome as? DebloatOutcome.Finished)?.results?.firstOrNull()
            val off = r != null && r.isOff
            // The YOURS case must come before the general uninstall case, or it would get the
            // Restore wording.
            val message = when {
                outcome == null -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then try again.", false)
                off && doUninstall && row.tier == Tier.YOURS ->
                    RestoreUi.Finished("$name is uninstalled.", true)
                off && doUninstall ->
                    RestoreUi.Finished("$name is uninstalled for this TV. Restore brings it back.", true)
                off ->
                    RestoreUi.Finished("$name is off. Turn it back on from Restore or the clean-up summary.", true)
                else ->
                    RestoreUi.Finished("$name wouldn't turn off, so it was left as it was.", false)
            }
            // Reloading rebuilds the rows from the TV, so the result shows the TV's real state.
            loadApps(message)
        }
    }

    /** Turns one app off, or removes it with [uninstall], through a one-package [Debloater] run. */
    private suspend fun changeOutcome(
        sh: TvShell,
        snap: TvSnapshot,
        lg: ActionLog,
        pkg: String,
        allowKept: Set<String>,
        uninstall: Boolean,
    ): DebloatOutcome = Debloater(sh, lg, waitForSave = { delay(backend?.saveWaitMs ?: 0) }).run(
        toTidy = listOf(pkg),
        liveProtected = snap.liveProtected,
        listKeep = list?.keep.orEmpty() - allowKept,
        remove = if (uninstall) setOf(pkg) else emptySet(),
    )

    // --- Ad-blocking -----------------------------------------------------------

    /** Private DNS needs Android 9+ (API 28); an unknown SDK is tried anyway. */
    private fun enterAds() {
        if (_ui.value.ads.busy) return
        // A null or zero SDK falls outside 1..27, so an unknown version goes on to read the DNS.
        if (_ui.value.tv?.sdk in 1..27) {
            _ui.update { it.copy(ads = AdsState(loading = false, supported = false)) }
            return
        }
        // Reset, then read the TV's DNS.
        _ui.update { it.copy(ads = AdsState()) }
        viewModelScope.launch {
            val lg = log
            // With no log, the read is skipped and reported as the TV not answering.
            val dns = if (lg == null) null else withShell { readDns(it, lg) }
            trace.line("ads: read $dns")
            _ui.update {
                it.copy(ads = AdsState(
                    loading = false, dns = dns,
                    message = if (dns == null)
                        RestoreUi.Finished(
                            "The TV stopped answering. Check it's on, then try again.", false)
                    else null,
                ))
            }
        }
    }

    /** Select + block. Setting your own DNS while someone else's is set needs [confirmed]. */
    fun blockAds(provider: AdBlockProvider, confirmed: Boolean = false) {
        val s = _ui.value.ads
        if (s.busy || s.loading || !s.supported || s.dns == null) return
        // The pending provider is what marks the confirmation as open. blockAds then has to be
        // called again with confirmed set.
        if (s.dns?.someoneElses == true && !confirmed) {
            // The UI asks for confirmation while this provider is pending.
            _ui.update { it.copy(ads = it.ads.copy(confirmReplace = provider)) }
            return
        }
        changeAds { block(provider) }
    }

    /** Dismisses the replace-DNS confirmation without applying it. */
    fun cancelReplaceDns() {
        _ui.update { it.copy(ads = it.ads.copy(confirmReplace = null)) }
    }

    /** Removes the ad-blocking DNS. */
    fun unblockAds() {
        val s = _ui.value.ads
        if (s.busy || s.loading || s.dns == null) return
        changeAds { unblock() }
    }

    /**
     * Turns ad blocking on or off through [block], then reports where the TV's DNS ended up.
     */
    private fun changeAds(block: suspend PrivateDns.() -> Pair<DnsState, AdBlockProvider?>) {
        // Without a log, nothing happens and the card never shows working.
        val lg = log ?: return
        _ui.update { it.copy(ads = it.ads.copy(busy = true, confirmReplace = null, message = null)) }
        viewModelScope.launch {
            val outcome = withShell { sh -> PrivateDns(sh, lg).block() }
            trace.line("ads: $outcome")
            // A null outcome means the TV didn't answer; it turns into a null DNS state.
            val (dns, provider) = outcome ?: (null to null)
            val result = when {
                dns == null -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on, then try again.", ok = false,
                )
                // The endpoint never moved.
                provider != null && dns.provider != provider -> RestoreUi.Finished(
                    "This TV didn't accept the change, so it was left as it was.",
                    ok = false,
                )
                // A non-null provider means blocking was requested and the TV now reports that
                // same provider.
                provider != null -> RestoreUi.Finished(
                    "Ad blocking is on. Open an app to see the difference.", ok = true,
                )
                else -> RestoreUi.Finished(
                    "Ad blocking is off. Your TV's DNS is back as it was.", ok = true,
                )
            }
            _ui.update {
                it.copy(ads = it.ads.copy(
                    // Keep the last known DNS state when the TV didn't answer.
                    dns = dns ?: it.ads.dns, busy = false, message = result,
                ))
            }
        }
    }

    /**
     * Opens the space card and reads what the TV holds.
     */
    private fun enterSpace() {
        // Resetting during a clear would wipe the progress and let a second read race the clear.
        if (_ui.value.space.clearing) return
        // Reset the space card before reading it.
        _ui.update { it.copy(space = SpaceState()) }
        viewModelScope.launch { readSpace(null) }
    }

    /**
     * Reads the storage facts from the TV and shows them with the apps holding the most cache.
     */
    private suspend fun readSpace(outcome: RestoreUi.Finished?, freed: Boolean = false) {
        val report = withShell { sh -> TvFacts.read(sh) }
        // After a finished clear the cache list is shown empty.
        val cache = if (freed) emptyList()
            else report?.apps.orEmpty()
                .mapNotNull { (pkg, facts) -> if (facts.cacheMb > 0) pkg to facts.cacheMb else null }
                .sortedByDescending { it.second }
                .take(6)
        // Load the icons for the listed packages.
        fetchIcons(cache.map { it.first })
        val storage = report?.storage
        // After a finished clear, no cached space is left to show.
        val adjusted = if (freed && storage != null) {
            storage.copy(cacheMb = 0)
        } else storage
        // A passed outcome always wins, even if this read also got no answer.
        val finished = outcome ?: if (report == null) RestoreUi.Finished(
            "The TV stopped answering. Check it's on, then try again.", ok = false,
        ) else null
        _ui.update {
            it.copy(space = SpaceState(
                loading = false,
                storage = adjusted,
                topCache = cache,
                estimated = !freed,
                message = finished,
            ))
        }
    }

    /**
     * Frees the app caches on the TV, showing progress while it runs and the outcome afterwards.
     */
    fun clearCaches() {
        // Only one clear runs at a time. enterSpace checks the same flag so the card isn't reset
        // while a clear is in progress.
        if (_ui.value.space.clearing) return
        _ui.update { it.copy(space = it.space.copy(clearing = true, progressMb = 0, message = null)) }
        // Taken once, before any progress arrives. If storage was never read, this is null and
        // progress leaves the shown storage unchanged. With 500 MB free before and a tick of 200,
        // the card shows 700 MB free.
        val before = _ui.value.space.storage?.freeMb
        // Progress adds the freed space to the free space measured before the clear started.
        val tick: (Int) -> Unit = { mb ->
            _ui.update { state ->
                val space = state.space
                state.copy(space = space.copy(
                    storage = space.storage?.let { s ->
                        before?.let { s.copy(freeMb = it + mb) } ?: s
                    },
                    progressMb = mb,
                ))
            }
        }
        viewModelScope.launch {
            // Reconnect first when there is no shell.
            var live = shell
            // Only one reconnect is tried. If it fails, the result stays null and the TV is
            // reported as not answering.
            if (live == null && reconnect()) live = shell
            val result = live?.let { running ->
                try {
                    TvFacts.freeCaches(LockedShell(running), tick)
                } catch (_: TvConnectionLost) {
                    // The TV dropped mid-clear, so there is no result to report.
                    null
                }
            }
            trace.line("free up space: $result")
            val finished = when {
                result == null -> RestoreUi.Finished(
                    "The TV stopped answering. Android may still be clearing in the background; check again in a minute.",
                    ok = false,
                )
                !result.finished -> RestoreUi.Finished(
                    "Still clearing in the background. Freed ${result.freedMb} MB so far.",
                    ok = true,
                )
                result.freedMb > 0 -> RestoreUi.Finished(
                    "Freed ${mbText(result.freedMb)} on your TV.",
                    ok = true,
                )
                else -> RestoreUi.Finished(
                    "Caches are already clear. Nothing more to free right now.",
                    ok = true,
                )
            }
            // Only a completed clear empties the cache list and zeroes cached space. A partial or
            // failed clear re-reads everything and keeps it marked stale.
            readSpace(finished, freed = result?.finished == true)
        }
    }

    /**
     * Sizes of 1024 MB and up show in GB with one decimal, so 1536 becomes "1.5 GB" and 800 stays
     * "800 MB". The decimal separator follows the device's default locale.
     */
    private fun mbText(mb: Int): String = if (mb >= 1024) "%.1f GB".format(mb / 1024.0) else "$mb MB"

    private suspend fun runTidy(
        pkgs: List<String>,
        remove: Set<String> = emptySet(),
        allowKept: Set<String> = emptySet(),
    ) {
        // Without a snapshot, log or backend the run does nothing, and no TidyEnded is sent.
        val snap = snapshot ?: return
        val log = log ?: return
        val b = backend ?: return
        // Runs again after each disconnect, once the TV is back.
        while (true) {
            // Reconnect runs with no [tvLock] held.
            val s = shell ?: run { if (reconnect()) shell!! else null }
            if (s == null) {
                // Lost the TV with no way back: end the run and say so.
                _ui.update {
                    it.copy(
                        tidy = it.tidy.copy(
                            reconnecting = false,
                            stopReason = "DaldaNo lost the connection to your TV and couldn't get it " +
                                "back. Everything done so far is saved, and Restore puts it back.",
                        ),
                    )
                }
                wizard(WizardEvent.TidyEnded(endedWithoutFinishing = true, defaultHomeAvailable = false))
                return
            }
            // A shell is in hand again, so the disconnected cue is cleared.
            _ui.update { it.copy(tidy = it.tidy.copy(reconnecting = false)) }
            // A new Debloater is built on each pass so that it holds the current shell.
            val d = Debloater(
                shell = s,
                log = log,
                // Shows a saving cue while waiting for the TV to save.
                waitForSave = { _ ->
                    _ui.update { it.copy(tidy = it.tidy.copy(saving = true)) }
                    delay(b.saveWaitMs)
                },
            )
            // The lock covers only the run itself, so it is free by the time the loop goes back to
            // reconnect.
            val o = tvLock.withLock {
                // Kept packages named in allowKept drop out of the keep set for this run only.
                // Each result reaches the UI through record as it comes in.
                d.run(pkgs, snap.liveProtected, list?.keep.orEmpty() - allowKept, { r -> record(r) }, remove)
            }
            trace.line("clean-up: ${o::class.simpleName}, ${o.disabledCount} off")
            when (o) {
                is DebloatOutcome.Finished -> {
                    val daldano = launcherPossible()
                    // A home screen is offered only where the TV's home was not
                    // tested, and never on Fire TV.
                    val offerLauncher = !daldano && _ui.value.wizard.kind != TvKind.FIRE_TV && !homeTested()
                    if (offerLauncher) trace.line("home ${snapshot?.home} untested: no home screen offered")
                    _ui.update {
                        it.copy(
                            tidy = it.tidy.copy(saving = false, finished = true),
                            done = it.done.copy(homeUntested = offerLauncher),
                        )
                    }
                    wizard(WizardEvent.TidyEnded(endedWithoutFinishing = false, defaultHomeAvailable = daldano))
                    return
                }
                is DebloatOutcome.Stopped ->
                    {
                        _ui.update {
                            it.copy(tidy = it.tidy.copy(saving = false, stopReason = o.reason))
                        }
                        wizard(WizardEvent.TidyEnded(endedWithoutFinishing = true, defaultHomeAvailable = false))
                        return
                    }

                // Park and wait for reconnection (never lose the session).
                is DebloatOutcome.Disconnected -> {
                    _ui.update {
                        it.copy(tidy = it.tidy.copy(reconnecting = true))
                    }
                    // Clearing the shell makes the next pass reconnect and run the same pkgs list
                    // again.
                    shell = null
                }
            }
        }
    }

    /**
     * Results are keyed by package, so a later result replaces an earlier one. A rerun after a
     * reconnect can report the same package twice.
     */
    private fun record(r: PkgResult) {
        _ui.update { u ->
            val prev = u.tidy.results[r.pkg]

            // A package already recorded as off keeps that result over a
            // repeated AlreadyOff.
            val nochange = prev != null && prev.isOff && r is PkgResult.AlreadyOff

            u.copy(
                tidy = u.tidy.copy(
                    results = if (nochange) u.tidy.results else u.tidy.results + (r.pkg to r),
                ),
            )
        }
    }

    /**
     * Whether the bundled DaldaNo launcher can be served: its APK bundles and the
     * TV's home is a known stock launcher or "android".
     */
    private fun launcherPossible(): Boolean {
        val snap = snapshot ?: return false
        // This call builds the APK only to check that bundling works.
        if (launcherApk(HomeApp.DALDANO) == null) return false
        // home is a component name: "pkg/.Main" gives "pkg", a value with no '/' stays whole, and
        // a null home gives false.
        val presentPkg = snap.home?.substringBefore('/')
        return presentPkg in Launchers.KNOWN_STOCK || presentPkg == "android"
    }

    /**
     * Whether the TV's home app is one DaldaNo knows: a stock launcher, "android",
     * or a known home app.
     */
    private fun homeTested(): Boolean {
        val snap = snapshot ?: return false
        val home = snap.home ?: return false
        val pkg = home.substringBefore('/')
        // This also accepts known home apps, which launcherPossible does not.
        return pkg in Launchers.KNOWN_STOCK || pkg == "android" || HomeApp.of(pkg) != null
    }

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
            LookFiles("default", "{}")
        } else {
            looks(id.id)
        }
        if (files == null) {
            // A look this build doesn't carry: say so rather than
            // silently setting nothing.
            setLook {
                it.copy(
                    message = RestoreUi.Finished(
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
            LookFiles(
                id = "photo",
                config = """{"wallpaper": true, "background_color": "#000000", "dock_glass": true}""",
                wallpaper = image.jpeg,
            )
        }
    }

    /**
     * Lays a set of files down on the television and applies them.
     */
    private fun putLook(id: String, done: String?, make: suspend () -> LookFiles?) {
        // Only one look is applied at a time. A second request while one is running is dropped,
        // not queued.
        val busy = (_ui.value.home as? HomeState.Look)?.look?.applying
        if (busy != null) return
        // Clear the previous result so an old message isn't shown over the new attempt.
        setLook { it.copy(applying = id, message = null) }
        wizard(WizardEvent.Busy(true))
        viewModelScope.launch {
            // make may decode an image, so it runs on imageWork and not on viewModelScope's own
            // dispatcher.
            val files = withContext(imageWork) { make() }
            // A null from withShell counts as a failure, the same as applyLook returning false.
            val ok = files != null && withShell { s -> s.applyLook(files, this@WizardViewModel) } == true
            trace.line("look $id: ok=$ok")
            setLook {
                it.copy(
                    applying = null,
                    current = if (ok) id else it.current,
                    message = when {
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
    private fun photoMessage(img: WallpaperImage?): String {
        if (img == null) return "Your photo is on your TV."
        // An originalBytes of zero or less is treated as unknown and left out.
        val from = if (img.originalBytes > 0) ", from ${img.originalBytes.human()}" else ""
        return "Your photo is on your TV. " +
            "Sent at ${img.width}×${img.height}, ${img.jpeg.size.toLong().human()}$from."
    }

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
                Grouping.groupOf(
                    ListEntry(pkg, "", ""),
                ) == Group.STREAMING
            }
            // An app already off the TV has nothing useful to sit in
            // the dock.
            .filterNot { pkg -> _ui.value.tidy.results[pkg]?.isOff == true }
            .map { DockApp(it, AppLabels.label(it)) }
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
                            options = dock,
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
            val activeHome = withShell { s -> homeActivity(s) }
            // Only the text before the first '/' is compared. A value with no '/' is compared
            // whole.
            if (activeHome?.substringBefore('/') == HomeApp.DALDANO.pkg) {
                _ui.update { s ->
                    val offer = s.home as? HomeState.Offer
                    // If the offer has been left by the time the shell answers, nothing changes.
                    if (offer != null) s.copy(home = offer.copy(styledIsHome = true)) else s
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
        if (lastApp.fromPlayStore) installFromPlayStore(lastApp) else runHome(installHomeRun(dock))
    }

    /**
     * Install the chosen home app from the Play Store, then continue the
     * install as soon as it appears. The app's Play Store page is opened on
     * the TV, and the package is polled every three seconds, up to 100 times;
     * once its presence check succeeds we move straight on.
     */
    private fun installFromPlayStore(app: HomeApp) {
        // Cancelling the earlier wait keeps one poll at a time, so two waits can't both reach
        // runHome.
        playStoreJob?.cancel()
        playStoreJob = viewModelScope.launch {
            // With no shell the job ends without changing the state.
            val shell = shell ?: return@launch
            // If it's somehow already present, just install it.
            if (!isOnTv(app.pkg)) {
                // Failure to open the store page is ignored; the poll below still runs.
                runCatching { tvLock.withLock { shell.run(Commands.playStorePage(app.pkg)) } }
                _ui.update { it.copy(home = HomeState.WaitingForPlayStore(app)) }
                trace.line("waiting for ${app.pkg} from the Play Store")
                var found = false
                // Each attempt waits before checking, so the first check comes three seconds after
                // the store page opens, and giving up takes 100 × 3 s = 300 s, about five minutes.
                for (attempt in 1..100) {
                    delay(3_000)
                    if (isOnTv(app.pkg)) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    _ui.update {
                        it.copy(
                            home = HomeState.Problem(
                                "The selected home app isn't installed yet. Install it from the " +
                                    "Play Store on your TV, then try again.",
                                false, HomeAction.RETRY
                            )
                        )
                    }
                    return@launch
                }
            }
            // Present — install it.
            runHome(installFromPlayStoreRun())
        }
    }

    /** True when [pkg] is installed on the TV. */
    private suspend fun isOnTv(pkg: String): Boolean =
        withShell(isOnTvCheck(pkg)) == true

    /** Stops waiting on the Play Store and re-enters the home step. */
    fun cancelPlayStore() {
        // Cancel first, so a poll still sleeping can't overwrite the state that enterHome sets.
        playStoreJob?.cancel()
        enterHome()
    }

    /** Handles a home screen action; [onEthernet] is the user's network-cable choice. */
    fun homeAction(action: HomeAction, onEthernet: Boolean) {
        if (staged) {
            when (action) {
                HomeAction.RETRY -> runStage(Stage.KEEP_STOCK) { stages -> stages.keepStock() }
                HomeAction.CONFIRM_REBOOT -> {
                    // "I've rebooted the TV": run the compatibility stage again.
                    rebootConfirmed = true
                    runStage(Stage.COMPATIBILITY) { stages -> stages.compatibility(true, onEthernet) }
                }
                HomeAction.COMPAT_HANDOVER, HomeAction.TURN_OFF_SETUP_APP ->
                    runStage(Stage.COMPATIBILITY) { stages -> stages.compatibility(rebootConfirmed, onEthernet) }
                // Replacing a copy has no staged step, so it is ignored here.
                HomeAction.REPLACE_COPY -> {}
            }
        } else {
            when (action) {
                // A Play-store app retries through Play instead of a handover.
                HomeAction.RETRY -> if (lastApp.fromPlayStore) {
                    installFromPlayStore(lastApp)
                } else {
                    runHome { h, apk, sdk -> h.run(apk, lastDock, sdk) }
                }
                // These only act in the staged flow, so they are ignored here.
                HomeAction.CONFIRM_REBOOT, HomeAction.COMPAT_HANDOVER -> {}
                HomeAction.TURN_OFF_SETUP_APP ->
                    runHome { h, apk, sdk -> h.run(apk, lastDock, sdk, onEthernet) }
                HomeAction.REPLACE_COPY -> runHome { h, apk, sdk ->
                    if (!h.removeConflictingCopy()) {
                        HandoverOutcome.InstallFailed("The other copy couldn't be removed.")
                    } else {
                        // The old copy is gone — carry straight on into the install + handover.
                        h.run(apk, lastDock, sdk)
                    }
                }
            }
        }
    }

    private fun setupAppMessage(c: WraithCheck): String = when (c) {
        WraithCheck.OwnsWifi -> "Your TV's saved Wi-Fi belongs to Google TV's setup app, so turning that app off would drop the TV off Wi-Fi. Your old home screen stays. In TV Settings, forget this Wi-Fi network and join it again, reconnect this phone, then try again. If your TV uses a network cable instead, tick the box below and try again; DaldaNo checks that the TV really uses the cable."
        WraithCheck.SetupIncomplete -> "Your TV hasn't finished its first setup, so Google TV's setup app has to stay on. Your old home screen stays."
        WraithCheck.Persistent -> "Google TV's setup app can't be turned off on this TV, so the Home button would keep going to it. Your old home screen stays."
        is WraithCheck.Unknown -> "DaldaNo couldn't check Google TV's setup app safely (${c.why}), so it changed nothing. Your old home screen stays."
        WraithCheck.Ok -> ""
    }

    /** Runs a home-screen op on the TV through a [LauncherHandover]. */
    private fun runHome(block: suspend (LauncherHandover, ByteArray, Int) -> HandoverOutcome) {
        // Returns without queuing anything if a home op is running or the wizard is busy, so a
        // second tap can't start an overlapping handover.
        if (_ui.value.home is HomeState.Running || _ui.value.wizard.busy) return
        val app = lastApp
        // A Play-store app has no bundled APK.
        val apk = if (app.fromPlayStore) ByteArray(0) else launcherApk(app) ?: return
        val log = log ?: return
        val backend = backend ?: return
        // Falls back to 0 while no TV info is known.
        val sdk = _ui.value.tv?.sdk ?: 0
        // Busy is set before the coroutine starts and cleared only after the outcome is stored, so
        // the guard above holds for the whole run.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(home = HomeState.Running) }
        viewModelScope.launch {
            val result = handoverOnTv { shell ->
                runHomeOutcome(shell, block, log, app, apk, sdk, backend)
            }
            trace.line("home screen: $result")
            _ui.update { it.copy(home = homeState(result, app)) }
            wizard(WizardEvent.Busy(false))
        }
    }

    /** Which handover stage runStage runs. */
    private enum class Stage { KEEP_STOCK, COMPATIBILITY }

    /**
     * Runs [op] on the connected shell under the TV lock, connecting first if
     * needed. When the shell drops mid-run, it reconnects and runs [op] again.
     */
    private suspend fun handoverOnTv(op: suspend (TvShell) -> HandoverOutcome): HandoverOutcome {
        while (true) {
            // reconnect() is expected to set shell when it returns true, or the !! throws.
            val current = shell ?: if (reconnect()) shell!! else null
            if (current == null) return HandoverOutcome.Disconnected
            // Only op runs under the lock, so connecting and reconnecting never wait on other TV
            // work.
            val outcome = tvLock.withLock { op(current) }
            // Only Disconnected is retried. Any other outcome, failures included, goes straight
            // back to the caller.
            if (outcome != HandoverOutcome.Disconnected) return outcome
            // This clears the dropped shell so the next pass and later calls reconnect instead of
            // reusing it. The loop repeats as long as each reconnect succeeds.
            shell = null
            if (!reconnect()) return outcome
        }
    }

    /**
     * Runs a stage's block on the TV and shows its outcome in `home`. Does
     * nothing while a handover runs, the wizard is busy, or the log or backend
     * is missing.
     */
    private fun runStage(stage: Stage, block: suspend (HomeStages) -> HandoverOutcome) {
        // These checks drop repeated taps while a stage or other wizard work is in progress.
        if (_ui.value.home is HomeState.Running) return
        if (_ui.value.wizard.busy) return
        val log = log ?: return
        val backend = backend ?: return
        // An sdk of 0 stands for unknown TV info.
        val sdk = _ui.value.tv?.sdk ?: 0
        // Stages always hand over DaldaNo itself.
        lastApp = HomeApp.DALDANO
        // Busy and Running are set before the launch, so a second call returns at the guards
        // before this coroutine starts.
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(home = HomeState.Running) }
        viewModelScope.launch {
            val output = handoverOnTv { shell ->
                RunStageOutcome(block, log, sdk, this@WizardViewModel, backend)(shell)
            }
            trace.line("home handover ${stage.name.lowercase()}: $output")
            // The home state is shown before busy clears, so the screen never reads idle while
            // still Running.
            _ui.update { it.copy(home = stagedState(output, stage)) }
            wizard(WizardEvent.Busy(false))
        }
    }

    /** An app id to a friendly name for the result text. */
    private fun labelOf(component: String?): String? =
        component?.substringBefore('/')?.let { _ui.value.labels[it] ?: AppLabels.label(it) }

    /** Turns a stage's handover outcome into the home state the screen shows. */
    private fun stagedState(output: HandoverOutcome, stage: Stage): HomeState = when (output) {
        is HandoverOutcome.Done -> {
            val disabled = output.disabledStock
            val off = if (disabled != null) {
                val want = listOf(disabled, SetupWraithGuard.WRAITH)
                // This names only the apps the log records as disabled by us. If the log holds
                // neither, it names the stock home alone. An id is labelled by its package before
                // '/', so "a.b/.Main" looks up "a.b", and it shows an empty name when there is no
                // label.
                val ours = want.filter { it in (log?.records() ?: emptyList()).disabledByUs() }
                    .ifEmpty { listOf(disabled) }
                "Turned off, never uninstalled: ${ours.joinToString { labelOf(it) ?: "" }}. Restore everything turns them back on and makes your original home screen Home again."
            } else {
                "Your original home screen is still installed and turned on. Restore everything makes it Home again."
            }
            HomeState.Installed(HomeApp.DALDANO, off)
        }
        is HandoverOutcome.RolledBack -> {
            // Only a KEEP_STOCK rollback offers the compatibility retry. A compatibility rollback
            // has no next step.
            if (stage == Stage.KEEP_STOCK) {
                HomeState.Problem(
                    "DaldaNo works, but this TV sent the Home button back to ${labelOf(output.homeNow) ?: "its original home screen"}, so DaldaNo put that one back as Home. DaldaNo can try again by turning off only that home screen. It's never uninstalled, and Restore everything turns it back on.",
                    worried = false, action = HomeAction.COMPAT_HANDOVER, dismissable = true,
                )
            } else {
                HomeState.Problem(
                    "This TV's firmware keeps the Home button for ${labelOf(output.homeNow) ?: "its original home screen"}, so DaldaNo put everything back. DaldaNo stays installed: open it from your TV's apps.",
                    false, dismissable = true,
                )
            }
        }
        HandoverOutcome.RebootCheckpoint ->
            HomeState.Problem(
                "This TV runs CVTE firmware, so DaldaNo checks a restart before it turns anything off. Restart the TV now, with DaldaNo still installed. When the TV is back, the Home button works and this phone reconnects, tap continue. Nothing has been turned off.",
                false, HomeAction.CONFIRM_REBOOT, dismissable = true,
            )
        is HandoverOutcome.SetupAppBlocked ->
            HomeState.Problem(
                setupAppMessage(output.check),
                false,
                // Only a Wi-Fi owner or an unknown check offers turning the setup app off.
                if (output.check == WraithCheck.OwnsWifi || output.check is WraithCheck.Unknown)
                    HomeAction.TURN_OFF_SETUP_APP else null,
                dismissable = true,
            )
        is HandoverOutcome.UnknownHome ->
            HomeState.Problem(
                "DaldaNo couldn't identify which app runs your TV's home screen, so it left Home alone. DaldaNo stays installed: open it from your TV's apps.",
                false, dismissable = true,
            )
        else -> homeState(output, HomeApp.DALDANO).let { state ->
            if (state is HomeState.Problem) state.copy(
                // This path hands over the running app itself, so the
                // replace-copy action is dropped here.
                action = if (state.action == HomeAction.REPLACE_COPY) null else state.action,
                dismissable = true,
            ) else state
        }
    }

    // ── home-screen switch ──────────────────────────────────────────────────

    /** Turns the outcome of a home-screen handover into what the home step shows. */
    private fun homeState(o: HandoverOutcome, app: HomeApp): HomeState = when (o) {
        is HandoverOutcome.Done -> HomeState.Installed(app)
        HandoverOutcome.NotInstalled -> HomeState.Problem(
            "The selected home app isn't installed yet. Install it from the Play Store on your TV, then try again.",
            false, HomeAction.RETRY,
        )
        is HandoverOutcome.NeedsChoice -> {
            // Only the claimants that aren't stock launchers or system setup apps are worth naming.
            val others = o.claimants
                .filter {
                    it !in Launchers.KNOWN_STOCK &&
                        it != SetupWraithGuard.WRAITH &&
                        it != "com.android.tv.settings"
                }
                .joinToString { c -> _ui.value.labels[c] ?: AppLabels.label(c) }
            // If every claimant was filtered out, the list is blank and the message reads "(more
            // than one)".
            HomeState.Problem(
                "Your TV has another home screen app installed (${others.ifBlank { "more than one" }}). " +
                    "Android would ask which to use every time you press Home, so DaldaNo changed nothing. " +
                    "Remove the other one first, or keep your current home screen.",
                false,
            )
        }
        is HandoverOutcome.SetupAppBlocked -> HomeState.Problem(
            setupAppMessage(o.check), false,
            if (o.check == WraithCheck.OwnsWifi) HomeAction.TURN_OFF_SETUP_APP else null,
        )
        is HandoverOutcome.UnknownHome -> HomeState.Problem(
            "Your TV uses a home screen DaldaNo doesn't know, so it left Home alone.", false,
        )
        HandoverOutcome.SignatureConflict -> HomeState.Problem(
            "Another copy of this home screen is already on your TV. Replace it with DaldaNo's?",
            false, HomeAction.REPLACE_COPY,
        )
        is HandoverOutcome.InstallBlocked -> HomeState.Problem(
            "This TV doesn't allow extra home screens. The clean-up still worked.", false,
        )
        is HandoverOutcome.InstallFailed -> HomeState.Problem(
            "The home screen didn't install, so nothing about Home changed.", false, HomeAction.RETRY,
        )
        is HandoverOutcome.StartFailed -> HomeState.Problem(
            "The new home screen didn't open, so DaldaNo left your old one on.", false, HomeAction.RETRY,
        )
        is HandoverOutcome.SetupWraithTookHome -> HomeState.Problem(
            if (o.rolledBack) {
                "Google TV's setup app took the Home button once the old home screen was off, so DaldaNo put everything back. Tap try again: it turns the setup app off first this time."
            } else {
                "Google TV's setup app grabbed Home and putting your old home screen back didn't finish. Tap Restore everything."
            },
            !o.rolledBack,
            if (o.rolledBack) HomeAction.TURN_OFF_SETUP_APP else null,
        )
        is HandoverOutcome.RolledBack -> {
            // The part before '/' is treated as the package name used to look up a label, e.g.
            // "com.example.home/.Main" gives "com.example.home". With no homeNow the message says
            // "another app".
            val homeName = o.homeNow?.substringBefore('/')?.let { pkg ->
                _ui.value.labels[pkg] ?: AppLabels.label(pkg)
            } ?: "another app"
            HomeState.Problem(
                "The new home screen opened, but the Home button still went to $homeName, " +
                    "so DaldaNo put your old home screen back. Share logs if this keeps happening.",
                false, HomeAction.RETRY,
            )
        }
        is HandoverOutcome.RollbackFailed -> HomeState.Problem(
            "Home didn't switch over and putting the old one back didn't stick. Your TV still works; tap Restore everything, or share logs with us.",
            true, rescue = o.rescue,
        )
        HandoverOutcome.Disconnected -> HomeState.Problem(
            "The TV stopped answering. Check it's on, then try again.", true, HomeAction.RETRY,
        )
        HandoverOutcome.RebootCheckpoint -> HomeState.Problem(
            "Restart the TV once, then try again.", false, HomeAction.RETRY,
        )
    }

    fun homeContinue() {
        wizard(WizardEvent.HomeScreenDone)
    }

    // ── done page ───────────────────────────────────────────────────────────

    private fun enterDone() {
        // Read the log into a local once, so the update lambda sees one value even if update
        // retries it.
        val log = this.log
        // newHome is fixed from the home step's state at the moment the done page is
        // entered.
        _ui.update {
            it.copy(
                done = it.done.copy(
                    newHome = it.home is HomeState.Installed,
                    records = log?.records() ?: emptyList(),
                ),
            )
        }
        // Only the clean-up measures freed memory. The switch leaves freedMb as it was.
        if (_ui.value.wizard.mode == Mode.CLEAN) {
            viewModelScope.launch {
                // Without a shell nothing is measured and the freed amount stays unset.
                val shell = shell ?: return@launch
                // A failed measurement just leaves the freed amount unknown.
                val report = runCatching {
                    // Measuring runs under tvLock so it never interleaves with another TV command.
                    // The scan's available-memory figure is the baseline, so with no snapshot
                    // there is no baseline to measure against.
                    tvLock.withLock { Finisher.measure(shell, snapshot?.memAvailableKb) }
                }.getOrNull()
                // A null report stores null, which the done page treats as an unknown freed
                // amount.
                _ui.update { it.copy(done = it.done.copy(freedMb = report?.freedMb)) }
            }
        }
    }

    fun checkDebuggingOff() {
        // With no backend or no found TV this returns without touching debugging, so it never
        // shows CHECKING for a check that can't run.
        val backend = backend ?: return
        val host = found?.host ?: return
        _ui.update { it.copy(done = it.done.copy(debugging = DebugCheck.CHECKING)) }
        viewModelScope.launch {
            // The view model itself is passed, not the coroutine scope, so the check reports
            // through it.
            runDebuggingOffCheck(backend, this@WizardViewModel, host)
        }
    }

    fun restoreEverything() {
        val lg = log ?: return
        // A second tap while a restore is running is ignored, so two restores never overlap.
        if (_ui.value.done.restore is RestoreUi.Running) return
        wizard(WizardEvent.Busy(true))
        _ui.update { it.copy(done = it.done.copy(restore = RestoreUi.Running(0), turnOnNote = null)) }
        viewModelScope.launch {
            var restored = 0
            var outcome: RestoreOutcome? = null
            var attempt = 0
            // A dropped connection gets one reconnect and a second run before giving up.
            while (attempt < 2) {
                // If reconnect() returns true, shell must be set by then or the !! throws.
                val tv = shell ?: if (reconnect()) shell!! else null
                if (tv == null) break
                outcome = tvLock.withLock {
                    Restorer(tv, lg).run {
                        // The count is not reset between passes, so a retry keeps counting on from
                        // the first run.
                        restored++
                        _ui.update { it.copy(done = it.done.copy(restore = RestoreUi.Running(restored))) }
                    }
                }
                // Only Disconnected earns another pass; Done and Partial end the loop.
                if (outcome !is RestoreOutcome.Disconnected) break
                // Clearing shell makes the next pass reconnect instead of reusing the dead one.
                shell = null
                attempt++
            }
            trace.line("restore: $outcome")
            // A null outcome, when no connection was ever made, falls to the "stopped answering"
            // message.
            val finished = when (outcome) {
                is RestoreOutcome.Done -> {
                    // Home apps are counted apart: they show up as the home-screen note instead.
                    val turnedOn = outcome.enabled.count { !Launchers.isHomeApp(it) }
                    val homeRestored = outcome.homeRestored
                    // With 3 apps turned on and homeRestored true: "Everything is back the way it
                    // was: 3 apps on, old home screen back."
                    val head = if (turnedOn == 0) {
                        "Nothing to put back: every app is already on" +
                            (if (homeRestored) " and your old home screen is set." else ".")
                    } else {
                        "Everything is back the way it was: " + turnedOn + " " +
                            (if (turnedOn == 1) "app" else "apps") + " on" +
                            (if (homeRestored) ", old home screen back." else ".")
                    }
                    val tail = if (outcome.gone.isEmpty()) {
                        ""
                    } else {
                        " You uninstalled " +
                            outcome.gone.joinToString(", ") { _ui.value.labels[it] ?: AppLabels.label(it) } +
                            " yourself; get " + (if (outcome.gone.size == 1) "it" else "them") +
                            " again from Google Play."
                    }
                    RestoreUi.Finished(head + tail, true)
                }
                is RestoreOutcome.Partial -> RestoreUi.Finished(
                    "${outcome.stillOff.size} apps wouldn't turn back on, so DaldaNo kept your current home screen. Tap Restore everything again.",
                    false,
                )
                else -> RestoreUi.Finished(
                    "The TV stopped answering. Check it's on and on the same network, then tap Restore everything again.",
                    false,
                )
            }
            _ui.update {
                it.copy(
                    done = it.done.copy(
                        debugging = DebugCheck.UNKNOWN,
                        records = lg.records(),
                        restore = finished,
                    )
                )
            }
            // Pairs with Busy(true) at the start of the restore.
            wizard(WizardEvent.Busy(false))
        }
    }

    fun turnOn(pkg: String) {
        val log = log ?: return
        // Ignore the tap if this package is already turning on or a full restore is running.
        if (pkg in _ui.value.done.turningOn || _ui.value.done.restore is RestoreUi.Running) return
        // Mark the package before launching, so a second tap is turned away at once.
        _ui.update { it.copy(done = it.done.copy(turningOn = it.done.turningOn + pkg)) }
        viewModelScope.launch {
            var outcome: RestoreOutcome? = null
            // If the TV dropped mid-run, reconnect and retry once.
            var attempt = 0
            while (attempt < 2) {
                // Use the current shell, or reconnect and use the new one; null means no TV, so
                // the loop stops.
                val live = shell ?: if (reconnect()) shell!! else null
                if (live == null) break
                outcome = tvLock.withLock { Restorer(live, log).enableOnly(setOf(pkg)) }
                if (outcome !is RestoreOutcome.Disconnected) break
                // Dropping the dead shell makes the second attempt reconnect; there are at most
                // two attempts.
                shell = null
                attempt++
            }
            trace.line("turn on $pkg: $outcome")
            // Name falls back from stored labels, to the tidy order's label, to AppLabels.
            val name = _ui.value.labels[pkg] ?: _ui.value.tidy.order.firstOrNull { it.pkg == pkg }?.label ?: AppLabels.label(pkg)
            // A null outcome (no shell could be reached) gets the same message as a disconnect.
            val next = when (outcome) {
                is RestoreOutcome.Done -> RestoreUi.Finished("$name is back on.", true)
                is RestoreOutcome.Partial -> RestoreUi.Finished("$name wouldn't turn back on. Try again, or use Restore everything.", false)
                else -> RestoreUi.Finished("The TV stopped answering. Check it's on and on the same network, then try again.", false)
            }
            // The package leaves turningOn whatever the outcome, so it can be tried again.
            _ui.update { it.copy(done = it.done.copy(records = log.records(), turningOn = it.done.turningOn - pkg, turnOnNote = next)) }
        }
    }

    // ---------- export logs ----------

    fun exportLogs(dir: File, appVersion: String): File {
        val tv = _ui.value.tv
        val header = buildString {
            appendLine("DaldaNo $appVersion on Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            if (tv != null) appendLine("TV: ${tv.model}, Android ${tv.release} (SDK ${tv.sdk}), list: ${list?.id ?: "none"}")
            appendLine("step: ${_ui.value.wizard.step}, connect: ${_ui.value.connect::class.simpleName}")
        }
        val files = LinkedHashMap<String, String>()
        log?.records()?.let { records ->
            files["actions"] = records.joinToString("\n") { "${it.ts} ${it.op} ${it.phase} ${it.target} ${it.detail ?: ""}" }
        }
        val result = trace.export(
            header,
            files,
            listOfNotNull(tv?.serial, snapshot?.info?.serial),
        )
        dir.mkdirs()
        // Always the same file name, so each export replaces the last.
        return File(dir, "daldano-log.txt").also { it.writeText(result) }
    }

    override fun onCleared() {
        backend?.close(shell)
    }

    /** Wraps a shell so each run holds [tvLock]; the other calls pass straight through. */
    private inner class LockedShell(private val s: TvShell) : TvShell {
        override suspend fun run(command: String) = tvLock.withLock { s.run(command) }
        override suspend fun openSession() = s.openSession()
        override suspend fun pull(remotePath: String) = s.pull(remotePath)
        override suspend fun push(bytes: ByteArray, remotePath: String) = s.push(bytes, remotePath)
        override suspend fun pushStream(source: InputStream, size: Long, remotePath: String, onProgress: (Long) -> Unit) = s.pushStream(source, size, remotePath, onProgress)
    }

}

/** Asks the backend whether debugging is off on the TV at [host] and reports the result through [vm]. */
private suspend fun runDebuggingOffCheck(backend: Backend, vm: WizardViewModel, host: String) {
    // A closed port means debugging is off; a failed probe leaves the answer unknown.
    val open = try {
        backend.portOpen(host)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    val result = when (open) {
        false -> DebugCheck.OFF
        true -> DebugCheck.STILL_ON
        null -> DebugCheck.UNKNOWN
    }
    vm._ui.update { it.copy(done = it.done.copy(debugging = result)) }
}
