package com.daldano.core.ops

import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.Launchers
import kotlinx.coroutines.delay

/**
 * Makes [app] the TV's home. It reads the current home, installs our package
 * or checks that it is there, starts it and sets it as home. Unless
 * [keepStockEnabled], it also disables the stock launcher. Each
 * state-changing step is logged as INTENT before it runs and as DONE or
 * FAILED after it has been checked. If the HOME key doesn't end up on our
 * app, the previous home is restored.
 *
 * [app] selects the package/component and whether the dock is written by
 * configuration (see [HomeApp]).
 *
 * The public methods are [run], [disableSetupWraith] and
 * [removeConflictingCopy].
 */
class LauncherHandover(
    private val tv: TvShell,
    private val log: ActionLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val app: HomeApp = HomeApp.DALDANO,
    private val sourceConfig: String? = null,
    private val settle: suspend (Long) -> Unit = { delay(it) },
    private val identifiedStockHome: String? = null,
    private val keepStockEnabled: Boolean = false,
    private val alreadyInstalled: Boolean = false,
) {
    private val ourPkg = app.pkg
    // Play builds replace this with the home component the TV reports for our package, so it is
    // only final once handover has passed the install step.
    private var ours = app.component

    /** Outcome of the last failed [install], returned by [handover]. */
    private var lastInstallFailure: HandoverOutcome? = null

    private var onEthernet = false

    /** True while Setup Wraith stays disabled by this handover. */
    private var wraithOffByUs = false

    suspend fun run(
        apk: ByteArray,
        dockApps: List<String>,
        sdk: Int,
        onEthernet: Boolean = false,
    ): HandoverOutcome = try {
        // Set before handover starts because prepareSetupApp reads the field for SetupWraithGuard,
        // not the run parameter.
        this.onEthernet = onEthernet
        handover(apk, dockApps, sdk)
    } catch (e: TvConnectionLost) {
        HandoverOutcome.Disconnected
    }

    /** Uninstalls our package from the TV after a signature conflict. */
    suspend fun removeConflictingCopy(): Boolean = try {
        log.append(ActionRecord(clock(), Op.UNINSTALL, ourPkg, Phase.INTENT, detail = "signature conflict"))
        val out = tv.run(Commands.uninstall(ourPkg))
        val ok = out.contains("Success")
        log.append(
            ActionRecord(
                clock(),
                Op.UNINSTALL,
                ourPkg,
                if (ok) Phase.DONE else Phase.FAILED,
                detail = out.take(200),
            ),
        )
        ok
    } catch (e: TvConnectionLost) {
        false
    }

    /** Disables Setup Wraith once the guard allows it, saving it to the undo list first. */
    suspend fun disableSetupWraith(onEthernet: Boolean): WraithCheck {
        // A guard result other than Ok is returned as is, before the TV is changed.
        val check = SetupWraithGuard.check(tv, onEthernet)
        if (check != WraithCheck.Ok) return check
        return try {
            val mirror = Parse.lines(tv.run(Commands.mirror(listOf(SetupWraithGuard.WRAITH))))
            // The undo entry must echo "ok" before anything is disabled, so Setup Wraith can be
            // restored later.
            if ("ok" !in mirror) {
                return WraithCheck.Unknown("couldn't save the undo list on the TV")
            }
            log.append(ActionRecord(clock(), Op.DISABLE, SetupWraithGuard.WRAITH, Phase.INTENT))
            tv.run(Commands.disable(SetupWraithGuard.WRAITH))
            // Checked against the disabled-package list rather than the output of the disable
            // command.
            val off = SetupWraithGuard.WRAITH in
                Parse.packages(tv.run(Commands.LIST_DISABLED))
            log.append(
                ActionRecord(
                    clock(),
                    Op.DISABLE,
                    SetupWraithGuard.WRAITH,
                    if (off) Phase.DONE else Phase.FAILED,
                ),
            )
            if (off) WraithCheck.Ok else WraithCheck.Unknown("it didn't stay off")
        } catch (e: TvConnectionLost) {
            WraithCheck.Unknown("the TV stopped answering")
        }
    }

    private suspend fun handover(
        apk: ByteArray,
        dockApps: List<String>,
        sdk: Int,
    ): HandoverOutcome {
        val rawHome = Parse.component(
            tv.run(Commands.RESOLVE_HOME),
        )
        // Keeps the package part, "pkg/.Activity" giving "pkg"; a value without '/' stays whole.
        val stock = rawHome?.substringBefore('/')
        // A home that is already one of ours yields a null stock, which skips every disable step
        // and makes rollback only report the current home.
        val stockPkg = if (HomeApp.of(stock) != null) {
            // Already one of ours: stock is null so rollback never sends us to ourselves.
            null
        } else {
            when {
                // A known stock launcher.
                stock in Launchers.KNOWN_STOCK -> stock
                // The home the caller identified as stock. It is only accepted
                // if the TV also lists it among its home activities.
                stock == identifiedStockHome && stock != null -> {
                    val inTheList = Parse.componentsIn(
                        tv.run(Commands.QUERY_HOME),
                    )
                    if (stock in inTheList) stock else {
                        return HandoverOutcome.UnknownHome(stock)
                    }
                }
                // "android" is the system chooser: no home is set. A single known
                // stock launcher among the home activities is taken as stock;
                // otherwise the caller has to choose.
                stock == "android" -> {
                    val home = Parse.componentsIn(
                        tv.run(Commands.QUERY_HOME),
                    )
                    val candidates = home.filter { it in Launchers.KNOWN_STOCK }
                    // Exactly one known stock launcher is needed; zero or several are left to the
                    // caller.
                    if (candidates.size == 1) candidates.single()
                    else return HandoverOutcome.NeedsChoice(home)
                }
                else -> return HandoverOutcome.UnknownHome(stock)
            }
        }

        // Side-loaded builds are installed here unless the caller already did it.
        // Play builds must already be on the TV; their home component is read
        // from the TV.
        if (!app.fromPlayStore) {
            if (alreadyInstalled) {
                if (ourPkg !in Parse.packages(tv.run(Commands.isInstalled(ourPkg)))) {
                    return HandoverOutcome.NotInstalled
                }
            } else if (!install(apk)) {
                // install sets lastInstallFailure on every path that returns false, so it is
                // non-null here.
                return lastInstallFailure!!
            }
        } else {
            if (ourPkg !in Parse.packages(tv.run(Commands.isInstalled(ourPkg)))) {
                return HandoverOutcome.NotInstalled
            }
            // The resolved component must belong to our package, or another app's home could be
            // taken as ours.
            val mine = Parse.component(tv.run(Commands.resolveHomeOf(ourPkg)))
                ?.takeIf { it.startsWith("$ourPkg/") }
                ?: return HandoverOutcome.NotInstalled
            ours = mine
        }

        return afterInstall(rawHome, stockPkg, dockApps, sdk)
    }

    /** Push + pm install. Failures the caller can act on get their own outcome. */
    private suspend fun install(apk: ByteArray): Boolean {
        tv.push(apk, Commands.APK_TMP)
        log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.INTENT))
        // -r replaces an installed copy of the package.
        val out = tv.run(Commands.INSTALL_TMP)
        // The temporary APK is removed whether the install succeeded or not.
        tv.run(Commands.REMOVE_TMP)
        val ok = out.contains("Success")
        if (ok) {
            log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.DONE))
            return true
        }
        log.append(ActionRecord(clock(), Op.INSTALL, ourPkg, Phase.FAILED, detail = out.take(300)))
        // Specific outcomes the caller can act on; everything else stays opaque.
        lastInstallFailure = when {
            // A signature mismatch with the copy already on the TV; removeConflictingCopy can
            // clear it.
            out.contains("UPDATE_INCOMPATIBLE") -> HandoverOutcome.SignatureConflict
            out.contains("VERIFICATION_FAILURE") || out.contains("INSTALL_FAILED_ABORTED") ->
                HandoverOutcome.InstallBlocked(out.trim())
            else -> HandoverOutcome.InstallFailed(out.trim())
        }
        return false
    }

    private suspend fun afterInstall(
        rawHome: String?,
        stock: String?,
        dockApps: List<String>,
        sdk: Int,
    ): HandoverOutcome {
        // Apps whose dock comes from configuration get their sources, dock and
        // location grant written here; the others get the dock at start.
        if (app.dockByConfig) {
            val look = LauncherLook(tv, clock)
            look.configureSources(sourceConfig)
            if (dockApps.isNotEmpty()) LauncherLook(tv, clock).writeDock(dockApps)
            tv.run(Commands.grantLocation(ourPkg))
        }
        // Config-docked apps already got their dock above, so it is not passed at start as well.
        val startDock = if (app.dockByConfig) emptyList() else dockApps

        // Time is passed in seconds, so 1_234_567_000 ms becomes 1_234_567.
        val start = tv.run(Commands.startLauncher(ours, startDock, clock() / 1000))
        // Counts as started only with "Status: ok" and no output line starting with "Error".
        val ran = start.contains("Status: ok") && Parse.lines(start).none { it.startsWith("Error") }
        if (!ran) return HandoverOutcome.StartFailed(start.trim())

        // Setup Wraith is handled before our home is set, and only when a stock launcher is about
        // to be disabled.
        if (stock != null && !keepStockEnabled) {
            val setupBlocked = prepareSetupApp()
            if (setupBlocked != null) return setupBlocked
        }

        // The previous home goes into the INTENT record so the log shows what to restore.
        log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.INTENT, rawHome))
        setOurs(sdk)

        if (stock != null && !keepStockEnabled) {
            // Persistent packages can't be disabled; they stay enabled.
            if (!isPersistent(stock)) {
                // Save stock to the undo list on the TV before disabling it.
                val mirrored = Parse.lines(tv.run(Commands.mirror(listOf(stock))))
                // Without a confirmed undo entry the stock launcher is not disabled; rollback
                // restores the previous home instead.
                if ("ok" !in mirrored) {
                    return rollback(stock, sdk)
                }
                log.append(ActionRecord(clock(), Op.DISABLE, stock, Phase.INTENT))
                tv.run(Commands.disable(stock))
                val disabled = stock in Parse.packages(tv.run(Commands.LIST_DISABLED))
                log.append(ActionRecord(clock(), Op.DISABLE, stock, if (disabled) Phase.DONE else Phase.FAILED))
                // Let the TV settle after the stock home went away, then set ours again.
                sleep(15_000)
                setOurs(sdk)
            }
        }

        // Payoff: the HOME intent resolves to us and, after pressing HOME,
        // the focused package is ours (or can't be read).
        val postRaw = Parse.component(
            tv.run(Commands.RESOLVE_HOME),
        )
        // A match on package alone also counts, since the TV may resolve to another activity of
        // our package than the component we set.
        val resolvedToUs = (postRaw == ours) ||
            (postRaw != null && postRaw.substringBefore('/') == ourPkg)
        // The HOME key is only tried once the intent resolves to us; a null focused package is
        // treated as a pass, and only a different package fails.
        val payoff = if (resolvedToUs) homeKeyOpens() else null
        if (!resolvedToUs || (payoff != null && payoff != ourPkg)) {
            log.append(
                ActionRecord(
                    clock(),
                    Op.SET_HOME,
                    ours,
                    Phase.FAILED,
                    rawHome,
                    "home is ${payoff ?: postRaw}",
                ),
            )
            val rolledBack = rollback(stock, sdk)
            // Which app actually took home.
            val winner = (payoff ?: postRaw)?.substringBefore('/')
            // The chooser took home and the old home is back: let the user pick
            // from the TV's current home activities.
            if (winner == "android" && rolledBack is HandoverOutcome.RolledBack) {
                val liveHome = Parse.componentsIn(
                    tv.run(Commands.QUERY_HOME),
                )
                return HandoverOutcome.NeedsChoice(liveHome)
            }
            return when {
                // The flag tells whether the previous home came back after Setup Wraith took home.
                winner == SetupWraithGuard.WRAITH ->
                    HandoverOutcome.SetupWraithTookHome(rolledBack is HandoverOutcome.RolledBack)
                else -> rolledBack
            }
        }
        log.append(ActionRecord(clock(), Op.SET_HOME, ours, Phase.DONE, rawHome))

        // Keeping stock enabled is a success too; no stock app was disabled then.
        val removedStock = if (keepStockEnabled) null else stock
        return HandoverOutcome.Done(removedStock)
    }

    /**
     * Disables Setup Wraith when it is one of the TV's home activities.
     * @return null when done or not needed, otherwise why it was blocked.
     */
    private suspend fun prepareSetupApp(): HandoverOutcome? {
        val homes = Parse.componentsIn(
            tv.run(Commands.QUERY_HOME),
        )
        // If Setup Wraith is not a home activity nothing is disabled and the handover goes on.
        if (SetupWraithGuard.WRAITH !in homes) return null
        val check = SetupWraithGuard.check(tv, onEthernet)
        if (check != WraithCheck.Ok) return HandoverOutcome.SetupAppBlocked(check)
        val mirror = Parse.lines(tv.run(Commands.mirror(listOf(SetupWraithGuard.WRAITH))))
        if ("ok" !in mirror) {
            return HandoverOutcome.SetupAppBlocked(WraithCheck.Unknown("couldn't save the undo list on the TV"))
        }
        log.append(ActionRecord(clock(), Op.DISABLE, SetupWraithGuard.WRAITH, Phase.INTENT))
        tv.run(Commands.disable(SetupWraithGuard.WRAITH))
        val off = SetupWraithGuard.WRAITH in Parse.packages(tv.run(Commands.LIST_DISABLED))
        log.append(
            ActionRecord(
                clock(),
                Op.DISABLE,
                SetupWraithGuard.WRAITH,
                if (off) Phase.DONE else Phase.FAILED,
            ),
        )
        if (!off) return HandoverOutcome.SetupAppBlocked(WraithCheck.Unknown("it didn't stay off"))
        // Rollback re-enables Setup Wraith only when this flag is set, so a Wraith that was
        // already off stays off.
        wraithOffByUs = true
        settle(2000)
        return null
    }

    /** Opens Settings, presses HOME and returns the package that has focus afterwards. */
    private suspend fun homeKeyOpens(): String? {
        // Settings is opened first so the HOME press moves focus away from another app.
        tv.run(Commands.OPEN_SETTINGS)
        settle(1500)
        tv.run(Commands.KEY_HOME)
        settle(2500)
        return Parse.focusedPackage(tv.run(Commands.FOCUSED_APP))
    }

    /** On sdk 29 and later our package also gets the home role before the home activity is set. */
    private suspend fun setOurs(sdk: Int) {
        // On sdk 29 and later the home role is added before the home activity is set.
        if (sdk >= 29) tv.run(Commands.addHomeRole(ourPkg))
        tv.run(Commands.setHome(ours))
    }

    /** A package whose flags can't be read counts as persistent. */
    private suspend fun isPersistent(pkg: String): Boolean {
        val dump = Parse.flags(tv.run(Commands.flags(listOf(pkg))))[pkg].orEmpty()
        // Empty flags also count as persistent, so a package that can't be read is never disabled.
        return dump.isEmpty() || "PERSISTENT" in dump
    }

    /** Put the old home back and confirm it with a fresh resolve before
     *  reporting done.
     *  @return [RolledBack] (home restored) or [RollbackFailed] (the current
     *  home + the commands to run by hand). */
    private suspend fun rollback(stock: String?, sdk: Int): HandoverOutcome {
        // With no stock to restore, the current home is reported as RolledBack without any change.
        if (stock == null) {
            val raw = Parse.component(
                tv.run(Commands.RESOLVE_HOME),
            )
            return HandoverOutcome.RolledBack(raw)
        }
        // Stock was kept enabled, so nothing needs re-enabling: set it home
        // again and check that it took.
        if (keepStockEnabled) {
            // If the stock home can't be resolved, the resolve command is returned to run by hand.
            val stockComponent = Parse.component(tv.run(Commands.resolveHomeOf(stock)))
                ?: return HandoverOutcome.RollbackFailed(
                    Parse.component(
                        tv.run(Commands.RESOLVE_HOME),
                    ),
                    listOf(Commands.resolveHomeOf(stock)),
                )
            if (sdk >= 29) tv.run(Commands.addHomeRole(stock))
            tv.run(Commands.setHome(stockComponent))
            val now = Parse.component(
                tv.run(Commands.RESOLVE_HOME),
            )
            // Only the package is compared, since the restored activity name may differ.
            return if (now?.substringBefore('/') == stock) {
                HandoverOutcome.RolledBack(now)
            } else {
                HandoverOutcome.RollbackFailed(
                    now,
                    listOf(Commands.setHome(stockComponent)),
                )
            }
        }
        tv.run(Commands.enable(stock))
        // Resolved after enabling, because a disabled package has no home activity to resolve.
        val component = Parse.component(tv.run(Commands.resolveHomeOf(stock)))
        // ENABLE is logged DONE only once the package is gone from the disabled list; no FAILED
        // record is written, and the resolve check below decides the outcome.
        if (stock !in Parse.packages(tv.run(Commands.LIST_DISABLED))) {
            log.append(ActionRecord(clock(), Op.ENABLE, stock, Phase.DONE, detail = "rollback"))
        }
        // Re-enable Setup Wraith only if this handover disabled it.
        if (wraithOffByUs) {
            tv.run(Commands.enable(SetupWraithGuard.WRAITH))
            if (SetupWraithGuard.WRAITH !in
                Parse.packages(tv.run(Commands.LIST_DISABLED))
            ) {
                log.append(
                    ActionRecord(
                        clock(),
                        Op.ENABLE,
                        SetupWraithGuard.WRAITH,
                        Phase.DONE,
                        detail = "rollback",
                    ),
                )
                // The undo entry is dropped only after the enable is confirmed, and clearing the
                // flag keeps a second rollback from repeating it.
                tv.run(Commands.unmirror(SetupWraithGuard.WRAITH))
                wraithOffByUs = false
            }
        }
        // With no component, setHome is skipped and the resolve below reports RollbackFailed.
        component?.let {
            if (sdk >= 29) tv.run(Commands.addHomeRole(stock))
            tv.run(Commands.setHome(it))
        }
        val restored = Parse.component(
            tv.run(Commands.RESOLVE_HOME),
        )
        if (restored?.substringBefore('/') == stock) {
            log.append(ActionRecord(clock(), Op.SET_HOME, restored, Phase.DONE, detail = "rollback"))
            return HandoverOutcome.RolledBack(restored)
        }
        // The last command holds a placeholder for the component printed by the one before it.
        return HandoverOutcome.RollbackFailed(
            restored,
            listOf(
                Commands.enable(stock),
                "${Commands.RESOLVE_HOME} $stock",
                "cmd package set-home-activity --user 0 <component printed above>",
            ),
        )
    }
}
