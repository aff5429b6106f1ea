/*
 * Draws the result screen for a TV check as a Compose UI, working only from the CheckState it is
 * given and passing every user action back through callbacks without changing any state itself. A
 * busy flag, derived from the restart, check and turn-off fields, decides which actions appear. A
 * non-null restart message replaces both the action area and the body with a single waiting view.
 * Package names come from the labels map first, then from AppLabels.label. The two private helpers
 * draw the outcome summary card and the per-package lists.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.daldano.core.lists.AllApps
import com.daldano.core.lists.AppLabels
import com.daldano.mobile.CheckState
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Bubble
import com.daldano.mobile.ui.CardBox
import com.daldano.mobile.ui.GenIcons
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.HeroMascot
import com.daldano.mobile.ui.IconBadge
import com.daldano.mobile.ui.MoreInfo
import com.daldano.mobile.ui.Mood
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.SafetyBanner
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar
import com.daldano.mobile.ui.AppText

/**
 * labels maps a package name to the display name to show, overriding AppLabels.
 * onTurnOnRemoteHelper defaults to an empty lambda, so a caller that leaves it out gets "Turn on"
 * links that do nothing.
 */
@Composable
fun CheckScreen(
    state: CheckState,
    tvName: String?,
    labels: Map<String, String>,
    onRetidy: () -> Unit,
    onRebootTest: () -> Unit,
    onRecheck: () -> Unit,
    onBack: () -> Unit,
    onTurnOnRemoteHelper: (String) -> Unit = {},
) {
    // report stays null until a check has produced one, so no result cards or remote section
    // appear before then.
    val report = state.report
    val rebooting = state.rebooting
    // True while a restart, a check or a turn-off run is going. It hides the restart button and
    // "Check again", and swaps each "Turn on" link for a spinner, so a second action can't start
    // mid-run.
    val busy = rebooting != null || state.running || state.retidying

    ScreenFrame(
        topBar = { TopBar("返回首页", onBack, tvName) },
        actions = {
            if (rebooting == null) {
                // Offered once a finished check found apps to turn off.
                if (!report?.toTidy.isNullOrEmpty()) {
                    // During a turn-off run this button stays on screen but is disabled and
                    // relabelled, so a second tap can't start another run. Only the restart state
                    // hides it; a running check does not.
                    BigButton(
                        if (state.retidying) "Turning off…" else "Turn these off again",
                        onRetidy,
                        enabled = !state.retidying,
                        container = DaldaNoPalette.green,
                    )
                }
                // The explanatory text below is grouped with the restart button, so both are
                // hidden together.
                if (!busy) {
                    // Secondary: restarts the TV and checks again afterwards.
                    BigButton(
                        "Restart the TV and check",
                        onRebootTest,
                        container = DaldaNoPalette.grey,
                        content = DaldaNoPalette.ink,
                        icon = { Icon(GenIcons.Check, contentDescription = null) },
                    )
                    AppText("Checks it all stays off. About 2 minutes.", color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyMedium)
                }
                // Lets them re-run after a successful fix.
                if (report?.toTidy.isNullOrEmpty() && !busy) TextLink("Check again", onRecheck)
            }
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("电视诊断", modifier = Modifier.weight(1f))
            MoreInfo("电视诊断", content = checkScreenNotes)
        }

        when {
            // Any non-null rebooting value is shown as the bubble text and takes precedence over
            // everything else in the body.
            rebooting != null -> {
                HeroMascot(mood = Mood.SEARCH, size = 120.dp)
                Bubble(rebooting) { Spinner() }
            }
            else -> {
                // This progress bubble is independent of the report, so an older report stays
                // visible below it while a new check runs.
                if (state.running) Bubble("正在检查电视…") { Spinner() }

                if (report != null) {
                    if (report.allGood) {
                        ResultCard(
                            Mood.HAPPY,
                            "All tidy",
                            "${report.stillOff} still off",
                            DaldaNoPalette.greenSoft,
                            DaldaNoPalette.greenInk,
                        )
                    } else {
                        // Only the two package lists count toward the title. For example, 2 back
                        // on and 1 new gives total 3 and the title "3 apps to turn off". When both
                        // lists are empty but the report is not allGood, the title falls back to
                        // the home-screen text.
                        val total = report.backOn.size + report.newOnList.size
                        ResultCard(
                            Mood.WORRIED,
                            if (total == 0) "Home screen changed" else if (total == 1) "1 app to turn off" else "$total apps to turn off",
                            "${report.stillOff} still off",
                            DaldaNoPalette.amber,
                            DaldaNoPalette.amberInk,
                        )
                        // Each list gets its own card only when non-empty, so an empty group
                        // leaves no heading behind.
                        if (report.backOn.isNotEmpty()) {
                            PackageCard("Switched back on", "Usually after a TV update.", report.backOn, labels)
                        }
                        if (report.newOnList.isNotEmpty()) {
                            PackageCard("New since your last tidy", null, report.newOnList, labels)
                        }
                        // The home-screen note is independent of the list counts and can appear
                        // alongside the package cards.
                        if (report.homeChanged) {
                            Note("Your TV's old home screen took over again. Open Home screen on My TV to switch back.")
                        }
                    }
                }

                // Packages whose turning off disabled remote features, each with a way to
                // turn it back on.
                if (report != null && report.remoteOff.isNotEmpty()) {
                    Outline {
                        AppText("Remote features are off", color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
                        AppText(
                            "Turned off, so the remote's mic or shortcut buttons may not work. Turn them on to get them back.",
                            color = DaldaNoPalette.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (pkg in report.remoteOff) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        AppText(
                                            labels[pkg] ?: AppLabels.label(pkg),
                                            color = DaldaNoPalette.ink,
                                            style = MaterialTheme.typography.bodyLarge,
                                        )
                                        // The consequence of turning it off, when known.
                                        AllApps.TRADE_OFFS[pkg]?.let {
                                            AppText(it, color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyMedium)
                                        }
                                    }
                                    // busy is shared across every row here, so all "Turn on" links
                                    // turn into spinners together while any action runs.
                                    if (busy) {
                                        Spinner()
                                    } else {
                                        TextLink("Turn on") { onTurnOnRemoteHelper(pkg) }
                                    }
                                }
                            }
                        }
                    }
                }

                // ok picks the reassuring banner and anything else the plain note. Because this
                // sits in the non-restart branch, the message is hidden while a restart runs.
                state.message?.let { msg ->
                    if (msg.ok) SafetyBanner(msg.message) else Note(msg.message)
                }
            }
        }
    }
}

/**
 * Draws the summary card: color fills the card, and ink tints the check badge and both text lines.
 * The same check icon appears whichever outcome is shown.
 */
@Composable
private fun ResultCard(mood: Mood, title: String, sub: String, color: Color, ink: Color) {
    CardBox(color = color) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(GenIcons.Check, ink, size = 48.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                AppText(title, color = ink, style = MaterialTheme.typography.headlineMedium)
                AppText(sub, color = ink, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Draws a titled list with one row per package, showing its icon and display name in the order
 * given. The note line is left out entirely when null.
 */
@Composable
private fun PackageCard(title: String, note: String?, pkgs: List<String>, labels: Map<String, String>) {
    Outline {
        AppText(title, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
        if (note != null) AppText(note, color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyMedium)
        // heightIn with only a minimum keeps at least 10dp between the header text and the list.
        Spacer(Modifier.heightIn(min = 10.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            pkgs.forEach { pkg ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The same label lookup feeds both the icon and the text, so the two always
                    // agree for a package.
                    AppIcon(pkg, labels[pkg] ?: AppLabels.label(pkg), size = 40.dp)
                    Spacer(Modifier.width(12.dp))
                    AppText(labels[pkg] ?: AppLabels.label(pkg), modifier = Modifier.weight(1f), color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
