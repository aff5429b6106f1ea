package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.ConnectMachine
import com.daldano.core.flow.ConnectState
import com.daldano.core.flow.FoundTv
import com.daldano.core.flow.Step
import com.daldano.core.flow.WizardEvent
import com.daldano.core.flow.WizardReducer
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import com.daldano.mobile.net.DemoBackend
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** One state holder for the whole app. */
class WizardViewModel(
    // Builds the real backend for any TV that isn't the demo one.
    internal val real: () -> Backend
) : ViewModel() {
    private val demo = if (BuildConfig.FLAVOR == "demo") DemoBackend() else null
    internal val trace = Trace(BuildConfig.FLAVOR)
    internal val _ui = MutableStateFlow(UiState())
    internal var snapshot: TvSnapshot? = null
    internal var shell: TvShell? = null
    internal var backend: Backend? = null
    // Saved TV chosen in connectSaved().
    private var pendingSaved: FoundTv? = null

    private var connectJob: Job? = null

    fun openPush() {
        _ui.update { it.copy(notice = true) }
        wizard(WizardEvent.OpenFiles)
    }

    fun refreshLaunchableApps() {
        _ui.update { it.copy(remote = it.remote.copy(launchable = emptyList())) }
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
            _ui.update { it.copy(message = "电视操作或文件传输尚未完成，请完成后再切换设备。") }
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
        _ui.update { it.copy(message = "请先连接电视，再使用遥控和应用投送。") }
    }

    fun openHomeScreen() = wizard(WizardEvent.OpenHomeScreen)
    fun openRestore() = wizard(WizardEvent.OpenRestore)
    fun toHub() {
        if (_ui.value.wizard.busy) {
            _ui.update {
                it.copy(
                    message = "正在操作电视，请等待完成后再返回。"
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

    fun dismissProblem() = _ui.update { it.copy(message = null) }

    /**
     * In-app back. Returns true if the app consumed it, false to let the OS
     * handle it.
     */
    fun back(): Boolean {
        val ui = _ui.value
        if (ui.wizard.busy) {
            // Never let Back interrupt a running TV operation.
            _ui.update { it.copy(message = "正在操作电视，请等待完成后再返回。") }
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
        // leaves it running, and any other state cancels it at 222.
        if (enteredAllow && current is ConnectState.Connecting) {
            allowTimer?.cancel()
            allowTimer = viewModelScope.launch { delay(30_000); connect(ConnectEvent.AllowRetryAvailable) }
        }
        if (!enteredAllow) allowTimer?.cancel()
    }

    // ---- discovery ----
    private var scanJob: Job? = null
    private var allowTimer: Job? = null
    private suspend fun scanWindow() {
        Discovery.scan(
            onFound = { tv ->
                _ui.update { st ->
                    val prev = st.connect as? ConnectState.Scanning ?: return@update st
                    // A TV that was seen before keeps its order/pin (Dedup).
                    val seed = prev.tvs.find { it.host == tv.host } ?: tv
                    st.copy(connect = prev.copy(tvs = Dedup.add(prev.tvs, seed, prev.knownHosts)))
                }
            },
        )
    }

    // Demo flavor: the demo TV joins the discovery list like a found one.
    private fun demoScan() {
        _ui.update { st ->
            val prev = st.connect as? ConnectState.Scanning ?: return@update st
            st.copy(connect = prev.copy(tvs = Dedup.add(prev.tvs, DemoBackend.DEMO, prev.knownHosts)))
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

}
