/*
 * Decides whether and how to hand the TV's home role to the app's own launcher, and builds a
 * LauncherHandover from the shared shell, log, clock and sleep hooks. Each public entry runs
 * inside guarded, so a lost TV connection returns Disconnected instead of throwing. compatibility
 * checks, in order, whether our app is already the default home, whether a stock home can be
 * identified, whether a reboot checkpoint is needed and who owns the saved Wi-Fi, and stops at the
 * first blocking outcome.
 */
package com.daldano.core.ops

import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.Protected
import kotlinx.coroutines.delay

/**
 * Runs the home-launcher stages on a connected TV: it identifies the stock home app and
 * wires the owned [TvShell] around [LauncherHandover].
 */
class HomeStages(
    private val tv: TvShell,
    private val log: ActionLog,
    private val sdk: Int,
    private val sourceConfig: String? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val settle: suspend (Long) -> Unit = { delay(it) },
) {
    // The stock package may be null here, and factory reset is always requested.
    suspend fun keepStock(): HandoverOutcome = guarded {
        handover(stock = identifyHome(), resetFactory = true).run(ByteArray(0), emptyList(), sdk)
    }

    suspend fun compatibility(rebootConfirmed: Boolean, cableClaimed: Boolean): HandoverOutcome =
        guarded {
            val current = Parse.component(
                tv.run(Commands.RESOLVE_HOME)
            )?.substringBefore('/')
            val installed = Parse.componentsIn(
                tv.run(Commands.QUERY_HOME)
            )

            // Our own home app is already the default.
            if (HomeApp.of(current) != null) {
                // Still runs a handover, with no stock package and factory reset enabled.
                return@guarded handover(null, true).run(ByteArray(0), emptyList(), sdk)
            }

            val stock = identifyHome()
            if (stock == null) {
                // A null or "android" resolution names no single home package, so the installed
                // home components are offered as choices instead.
                return@guarded if (current != null && current != "android") {
                    HandoverOutcome.UnknownHome(current)
                } else {
                    HandoverOutcome.NeedsChoice(installed)
                }
            }

            // Any com.cvte. package on the TV asks for a reboot checkpoint first.
            if (!rebootConfirmed &&
                Parse.packages(tv.run(Commands.LIST_PACKAGES)).any { it.startsWith("com.cvte.") }
            ) {
                return@guarded HandoverOutcome.RebootCheckpoint
            }

            // Set only when a cable is claimed and ethernetDefault confirms it from the
            // connectivity and route output; it skips both Wi-Fi owner checks and is passed on to
            // run.
            var wraithCableAssisted = false
            if (SetupWraithGuard.WRAITH in installed) {
                if (cableClaimed) {
                    val connectivity = tv.run(Commands.CONNECTIVITY)
                    val routes = tv.run(Commands.DEFAULT_ROUTE)
                    wraithCableAssisted = ethernetDefault(connectivity, routes)
                }
                val owners = tv.run(Commands.WIFI_OWNERS)
                if (!wraithCableAssisted && "setupwraith" in owners) {
                    return@guarded HandoverOutcome.SetupAppBlocked(WraithCheck.OwnsWifi)
                }
                // With no line starting "cname=", the owner could not be read, so the handover
                // stops rather than guessing.
                if (!wraithCableAssisted && !OWNER.containsMatchIn(owners)) {
                    return@guarded HandoverOutcome.SetupAppBlocked(
                        WraithCheck.Unknown("it couldn't read who owns the saved Wi-Fi")
                    )
                }
            }

            handover(stock, false).run(ByteArray(0), emptyList(), sdk, wraithCableAssisted)
        }

    suspend fun identifyHome(): String? {
        val component = Parse.component(
            tv.run(Commands.RESOLVE_HOME)
        ) ?: return null
        val pkg = component.substringBefore('/')
        // Rejects the system package, our own home apps, factory-menu names (matched
        // case-insensitively, so "FacMenu" counts) and protected packages.
        if (pkg == "android" ||
            HomeApp.of(pkg) != null ||
            FACTORY.containsMatchIn(pkg) ||
            Protected.reason(pkg) != null
        ) {
            return null
        }
        val installed = Parse.componentsIn(
            tv.run(Commands.QUERY_HOME)
        )
        // The resolved package must also appear among the queried home components.
        return if (pkg in installed) pkg else null
    }

    private fun handover(stock: String?, resetFactory: Boolean): LauncherHandover =
        LauncherHandover(tv, log, clock, sleep, HomeApp.DALDANO, sourceConfig, settle, stock, resetFactory, true)

    // Only TvConnectionLost is caught; any other exception still propagates.
    private suspend fun guarded(block: suspend () -> HandoverOutcome): HandoverOutcome = try {
        block()
    } catch (_: TvConnectionLost) {
        HandoverOutcome.Disconnected
    }

    private companion object {
        val FACTORY = Regex("factory|facmenu|factorytest", RegexOption.IGNORE_CASE)
        val OWNER = Regex("(?m)^cname=[A-Za-z0-9_.]+")
    }
}
