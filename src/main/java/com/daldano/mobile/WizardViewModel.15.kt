package com.daldano.mobile

import androidx.lifecycle.ViewModel
import com.daldano.core.flow.TvKind
import com.daldano.core.flow.WizardEvent
import com.daldano.core.lists.DebloatList
import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.Launchers
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.DebloatOutcome
import com.daldano.core.ops.Debloater
import com.daldano.core.ops.PkgResult
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.core.ops.isOff
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// The tidy-up run, with the helpers that record each result and check the
// launcher and home screen.
// Members used here but declared in other parts of the class:
//   private fun wizard(e: WizardEvent)
//   private suspend fun reconnect(): Boolean
class WizardViewModel(
    private val trace: Trace,
    /** Builds the bundled launcher APK, or `null` if bundling fails. */
    private val launcherApk: (HomeApp) -> ByteArray?,
) : ViewModel() {
    private var backend: Backend? = null

    private var log: ActionLog? = null

    private val _ui = MutableStateFlow(UiState())

    /** The open shell to the TV, or `null` while disconnected. */
    private var shell: TvShell? = null

    /** The verified snapshot; its live protected set feeds the clean-up. */
    private var snapshot: TvSnapshot? = null

    /** The loaded list, carrying the never-disable `keep` set. */
    private var list: DebloatList? = null

    /** One ADB session at a time: the clean-up holds it while it runs. */
    private val tvLock = Mutex()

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
                            disconnected = false,
                            stoppedReason = "DaldaNo lost the connection to your TV and couldn't get it " +
                                "back. Everything done so far is saved, and Restore puts it back.",
                        ),
                    )
                }
                wizard(WizardEvent.TidyEnded(endedWithoutFinishing = true, defaultHomeAvailable = false))
                return
            }
            // A shell is in hand again, so the disconnected cue is cleared.
            _ui.update { it.copy(tidy = it.tidy.copy(disconnected = false)) }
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
                            tidy = it.tidy.copy(saving = false, complete = true),
                            done = it.done.copy(defaultHomeAvailable = offerLauncher),
                        )
                    }
                    wizard(WizardEvent.TidyEnded(endedWithoutFinishing = false, defaultHomeAvailable = daldano))
                    return
                }
                is DebloatOutcome.Stopped ->
                    {
                        _ui.update {
                            it.copy(tidy = it.tidy.copy(saving = false, stoppedReason = o.reason))
                        }
                        wizard(WizardEvent.TidyEnded(endedWithoutFinishing = true, defaultHomeAvailable = false))
                        return
                    }

                // Park and wait for reconnection (never lose the session).
                is DebloatOutcome.Disconnected -> {
                    _ui.update {
                        it.copy(tidy = it.tidy.copy(disconnected = true))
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
            val nochange = prev != null && prev.isOff() && r is PkgResult.AlreadyOff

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


}
