/*
 * Builds the screen shown after a cleanup or restore for one TV: a mascot, a summary of what was
 * turned off, the TV card, restore progress or result, a per-app "Turn on" list, steps to turn off
 * debugging, and a log of recent actions. DoneScreen is stateless apart from the list-expansion
 * flag in OffApps. It reads everything from DoneState and the other parameters, and passes taps to
 * the callbacks it receives or to LocalAppActions. Activity builds each log row from describe and
 * whenText. restoreMode hides the feedback link, the cleanup summary, the untested-home card and
 * the debugging card.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backup
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.HomeApp
import com.daldano.core.lists.Launchers
import com.daldano.core.ops.ActionRecord
import com.daldano.core.ops.Finisher
import com.daldano.core.ops.Op
import com.daldano.core.ops.Phase
import com.daldano.core.ops.offByUs
import com.daldano.mobile.DebugCheck
import com.daldano.mobile.DoneState
import com.daldano.mobile.RestoreUi
import com.daldano.mobile.TvSummary
import com.daldano.mobile.data.FeedbackKind
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Check
import com.daldano.mobile.ui.ChipRow
import com.daldano.mobile.ui.FeedbackRequest
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.HeroMascot
import com.daldano.mobile.ui.InfoChip
import com.daldano.mobile.ui.Mood
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.NumberedStep
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.SafetyBanner
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.TopBar
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TvCard
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.LocalAppActions

import java.util.Locale

/**
 * When tv is null, the top bar has no right-hand text and no TvCard is drawn. disabledCount drives
 * both the mascot mood and whether the cleanup summary appears.
 */
@Composable
fun DoneScreen(
    tv: TvSummary?,
    s: DoneState,
    disabledCount: Int,
    restoreMode: Boolean,
    labels: Map<String, String>,
    onRestore: () -> Unit,
    onCheckDebugging: () -> Unit,
    onShareLogs: () -> Unit,
    onStartOver: () -> Unit,
    onTurnOn: (String) -> Unit = {},
    onMyTv: () -> Unit = {},
) {
    // Read here in composable scope because a CompositionLocal cannot be read inside the
    // non-composable onClick lambdas below, which capture this value instead.
    val actions = LocalAppActions.current
    ScreenFrame(
        top = { TopBar("返回首页", onBack = onMyTv, right = tv?.title) },
        bottom = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BigButton(
                    "Back to My TV",
                    onClick = onMyTv,
                    color = DaldaNoPalette.blue,
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spacer sits inside this branch, so in restore mode "Start over" is
                    // centred on its own.
                    if (!restoreMode) {
                        TextLink(
                            "Send feedback",
                            color = DaldaNoPalette.muted,
                            small = true,
                            onClick = {
                                actions.feedback(
                                    FeedbackRequest(kind = FeedbackKind.FEATURE, page = "done"),
                                )
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    TextLink("Start over", color = DaldaNoPalette.muted, small = true, onClick = onStartOver)
                }
            }
        },
    ) {
        // Null unless a restore has finished, so the checks below treat "not finished" and
        // "finished" separately.
        val finished = s.restore as? RestoreUi.Finished
        HeroMascot(
            mood = when {
                // Order matters: a failed restore wins over everything. For example, finished.ok =
                // false with disabledCount = 5 gives WORRIED, not CHEER.
                finished != null && !finished.ok -> Mood.WORRIED
                (finished != null && finished.ok) || (!restoreMode && disabledCount > 0) -> Mood.CHEER
                else -> Mood.STAND
            },
            size = 130.dp,
        )
        // `finished?.ok != true` holds both when no restore has finished and when one failed.
        // Example: restoreMode false, no restore yet, disabledCount 3 gives true. After a
        // successful restore it gives false even if disabledCount is still 3.
        val showCleanupChips = !restoreMode && finished?.ok != true && disabledCount > 0
        if (showCleanupChips) {
            // 1 yields "1 app off" and 3 yields "3 apps off"; the zero case cannot occur here
            // because showCleanupChips requires a count above 0.
            Title(
                if (disabledCount == 1) "1 app off" else "$disabledCount apps off",
                textAlign = TextAlign.Center,
            )
            ChipRow(centered = true) {
                if (s.newHome) {
                    InfoChip(Icons.Rounded.Home, "New home screen")
                }
                // A null, zero or negative freedMb shows no memory chip.
                s.freedMb?.takeIf { it > 0 }?.let {
                    InfoChip(Icons.Rounded.Memory, "$it MB freed")
                }
                // Unlike the two chips above, this one has no condition of its own and appears
                // whenever the chip row does.
                InfoChip(Icons.Rounded.Backup, "Backup saved")
            }
        }
        if (!restoreMode && s.homeUntested) {
            UntestedHomeCard()
        }

        tv?.let {
            // The model line is dropped when it equals the title, so a TV whose model and title
            // match shows only its host line.
            TvCard(
                title = it.title,
                description = listOfNotNull(
                    if (it.model == it.title) null else it.model,
                    it.host,
                ).joinToString("\n"),
            )
        }

        when (val r = s.restore) {
            is RestoreUi.Running -> Row(verticalAlignment = Alignment.CenterVertically) {
                Spinner()
                Spacer(Modifier.width(10.dp))
                Body("Turning things back on… ${r.count}")
            }
            is RestoreUi.Finished -> {
                if (r.ok) SafetyBanner(r.message) else Note(r.message)
            }
            RestoreUi.Idle -> {
                // In restore mode with no DISABLE records on the phone, this text explains that
                // nothing is saved locally.
                if (restoreMode && s.records.none { it.op == Op.DISABLE }) {
                    Body(
                        "DaldaNo has no changes saved on this phone for this TV. Restore still " +
                            "checks the list kept on the TV itself.",
                    )
                }
            }
        }

        // While a restore runs, the per-app list is hidden and the restore button is disabled, so
        // the user cannot start a second restore or turn apps on one by one at the same time.
        val restoring = s.restore is RestoreUi.Running
        if (!restoring) {
            OffApps(s, labels, onTurnOn)
        }

        // The label switches while restoring, and the icon is dropped then.
        BigButton(
            if (restoring) "Restoring…" else "\u6062\u590d\u6240\u6709\u66f4\u6539",
            onClick = onRestore,
            color = DaldaNoPalette.green,
            enabled = !restoring,
            icon = if (!restoring) { { Icon(Icons.Rounded.Restore, null) } } else null,
        )

        if (!restoreMode) {
            DebuggingCard(s.debugging, onCheckDebugging)
        }
        Activity(s.records, labels)

        ChipRow {
            // Only offered after an actual cleanup, same condition as the chips above.
            if (showCleanupChips) {
                TextLink(
                    "Share your result",
                    icon = Icons.Rounded.ThumbUp,
                    onClick = { actions.shareCard() },
                )
            }
            TextLink("Share logs", onClick = onShareLogs)
        }
    }
}

/** People's own reversal path: each disabled app gets a one-tap re-enable. */
@Composable
private fun OffApps(state: DoneState, labels: Map<String, String>, onTurnOn: (String) -> Unit) {
    // Takes the packages returned by offByUs and removes home apps, so a launcher is never offered
    // a one-tap "Turn on" here.
    val apps = state.records.offByUs().filter { !Launchers.isHomeApp(it) }
    // Drawn before the early return, so the result of the last "Turn on" still shows after it
    // re-enabled the final app and the list is empty.
    state.turnOnNote?.let { if (it.ok) SafetyBanner(it.message) else Note(it.message) }
    if (apps.isEmpty()) return

    // Long lists start collapsed to six rows.
    var expanded by rememberSaveable { mutableStateOf(false) }

    Outline {
        AppText(
            "Apps turned off",
            style = MaterialTheme.typography.titleMedium,
            color = DaldaNoPalette.ink,
        )
        Spacer(Modifier.heightIn(min = 10.dp))
        // Collapsed, only the first six packages are drawn. Each label comes from the supplied
        // map, falling back to AppLabels for packages the map lacks.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            (if (expanded) apps else apps.take(6)).forEach { pkg ->
                val label = labels[pkg] ?: AppLabels.label(pkg)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(pkg, label, size = 40.dp)
                    Spacer(Modifier.width(12.dp))
                    AppText(
                        label,
                        style = MaterialTheme.typography.titleMedium,
                        color = DaldaNoPalette.ink,
                        maxLines = 2,
                        modifier = Modifier.weight(1f),
                    )
                    // While a package is in turningOn, its button is replaced by a spinner, so it
                    // cannot be tapped again until that request settles.
                    if (pkg in state.turningOn) Spinner()
                    else TextLink("Turn on", onClick = { onTurnOn(pkg) })
                }
            }
        }
        // With 9 apps collapsed, six rows show plus "Show all 9". Once expanded there is no link
        // to collapse again, and the flag survives recreation through rememberSaveable.
        if (apps.size > 6 && !expanded) {
            TextLink(
                "Show all ${apps.size}",
                onClick = { expanded = true },
            )
        }
    }
}

/** Steps to turn debugging off on the TV, plus the result of the last check. */
@Composable
private fun DebuggingCard(check: DebugCheck, onCheck: () -> Unit) {
    Outline {
        AppText(
            "Turn off debugging",
            style = MaterialTheme.typography.titleMedium,
            color = DaldaNoPalette.ink,
        )
        Spacer(Modifier.heightIn(min = 8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Steps are numbered from 1 in the order TURN_OFF_STEPS lists them.
            Finisher.TURN_OFF_STEPS.forEachIndexed { i, step -> NumberedStep(i + 1, step) }
        }
        Spacer(Modifier.heightIn(min = 10.dp))
        // Only OFF gives a final confirmation with no action. STILL_ON adds a warning above the
        // same re-check link that UNKNOWN shows on its own.
        when (check) {
            DebugCheck.OFF -> Row(verticalAlignment = Alignment.CenterVertically) {
                Check(DaldaNoPalette.green, size = 24.dp)
                Spacer(Modifier.width(8.dp))
                AppText(
                    "Debugging is off. All done!",
                    style = MaterialTheme.typography.titleMedium,
                    color = DaldaNoPalette.greenInk,
                )
            }
            DebugCheck.CHECKING -> Row(verticalAlignment = Alignment.CenterVertically) {
                Spinner()
                Spacer(Modifier.width(8.dp))
                Body("Checking…")
            }
            DebugCheck.STILL_ON -> Column {
                Note("Your TV still answers on the debugging port. Turn Network debugging off, " +
                    "then check again.")
                TextLink("Check it's off", onClick = onCheck)
            }
            DebugCheck.UNKNOWN ->
                TextLink("Check it's off", onClick = onCheck)
        }
    }
}

/** Recent finished actions, newest first, in plain words. */
@Composable
private fun Activity(list: List<ActionRecord>, labels: Map<String, String>) {
    // Keeps only DONE records, minus those whose detail is "was not off". Reversing the list
    // before take(40) keeps the 40 newest rather than the 40 oldest, given records stored oldest
    // first. describe runs for every kept record, including those dropped by take.
    val recent = list
        .filter { it.phase == Phase.DONE && it.detail != "was not off" }
        .map { r -> r to describe(r, labels) }
        .asReversed()
        .take(40)
    // With nothing to show, even the "Recent activity" heading is skipped.
    if (recent.isEmpty()) return

    AppText(
        "Recent activity",
        style = MaterialTheme.typography.titleMedium,
        color = DaldaNoPalette.muted,
    )
    Outline {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            recent.forEach { (record, desc) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only DISABLE and ENABLE get their own colour and icon. Every other op,
                    // including REMOVE, REINSTALL and SETTING, shares the blue home style.
                    val (tint, icon) = when (record.op) {
                        Op.DISABLE -> DaldaNoPalette.redSoft to Icons.Rounded.Block
                        Op.ENABLE -> DaldaNoPalette.greenSoft to Icons.Rounded.Restore
                        else -> DaldaNoPalette.blueSoft to Icons.Rounded.Home
                    }
                    Box(
                        Modifier.size(40.dp).clip(CircleShape).background(tint),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(icon, null, Modifier.size(22.dp), tint = DaldaNoPalette.ink)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        AppText(desc, style = MaterialTheme.typography.titleMedium, color = DaldaNoPalette.ink)
                        AppText(whenText(record.ts), style = MaterialTheme.typography.bodyMedium, color = DaldaNoPalette.muted)
                    }
                }
            }
        }
    }
}

private fun describe(r: ActionRecord, labels: Map<String, String>): String {
    // Lazy, so the label lookup runs only for the ops whose text uses the name: DISABLE, ENABLE,
    // REMOVE and REINSTALL.
    val name by lazy { labels[r.target] ?: AppLabels.label(r.target) }
    // This `when` has no else branch, so adding an Op constant forces a new case here.
    return when (r.op) {
        Op.DISABLE -> "Turned off $name"
        Op.ENABLE -> "Turned on $name"
        Op.INSTALL -> "Installed the clean home screen"
        Op.UNINSTALL -> "Removed the clean home screen"
        // The target may be a component of the form "package/activity". substringBefore('/') keeps
        // the package part, or the whole string if there is no slash. If HomeApp.of recognises
        // that package, the record reads as setting the new home screen; otherwise it reads as
        // putting the old one back.
        Op.SET_HOME -> if (HomeApp.of(r.target.substringBefore('/')) != null) {
            "Set new home screen"
        } else {
            "Put the old home screen back"
        }
        Op.SETTING -> "Restored a setting"
        Op.REMOVE -> "Uninstalled $name"
        Op.REINSTALL -> "Brought back $name"
    }
}

/**
 * Formats a record time in the default time zone and locale. For example, a timestamp from earlier
 * today gives "Today at 14:05", and one from another day gives "3 Mar at 14:05". Yesterday also
 * gets a date rather than a relative word.
 */
private fun whenText(ts: Long): String {
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts }
    val now = java.util.Calendar.getInstance()
    val time = java.text.SimpleDateFormat("HH:mm", Locale.getDefault()).format(java.util.Date(ts))
    // Year and day-of-year are both compared, so the same calendar day a year ago is not shown as
    // "Today".
    val sameDay = cal.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) &&
        cal.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR)
    return if (sameDay) "Today at $time"
    else java.text.SimpleDateFormat("d MMM", Locale.getDefault()).format(java.util.Date(ts)) + " at $time"
}
