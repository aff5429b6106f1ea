/*
 * Renders the review step where the user picks which TV apps to turn off. It draws everything from
 * one ReviewState and a set of callbacks, and keeps no state except each chip's details-sheet
 * flag. ReviewScreen shows parts in order: a backup header, which hides everything else until the
 * backup is Saved, then either a no-list message or the chips, the few-found card, one GroupCard
 * per Group that has candidates, the extra apps, the kept list and the all-apps card. Every chip
 * goes through AppChip to AppChipLayout, and a tap only reports a package name to onToggleApp, so
 * the caller must update s.selected. The Group extensions at the top supply the badge, warning and
 * help text the cards use.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddCircle
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.daldano.core.lists.Candidate
import com.daldano.core.lists.Group
import com.daldano.mobile.BackupStatus
import com.daldano.mobile.ReviewState
import com.daldano.mobile.ui.AppDetailsSheet
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.Bubble
import com.daldano.mobile.ui.CardBox
import com.daldano.mobile.ui.ChipRow
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.IconBadge
import com.daldano.mobile.ui.InfoChip
import com.daldano.mobile.ui.MoreInfo
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.Toggle
import com.daldano.mobile.ui.TopBar

/**
 * Maps every Group to the tint and icon on its GroupCard badge; the when has no else branch, so a
 * new Group entry won't compile until it gets a badge here.
 */
private fun Group.badge(): Pair<Color, ImageVector> = when (this) {
    Group.ADS_TRACKING -> DaldaNoPalette.blue to Icons.Rounded.Campaign
    Group.UPDATES      -> DaldaNoPalette.muted to Icons.Rounded.SystemUpdate
    Group.PRELOADED    -> DaldaNoPalette.orange to Icons.Rounded.Apps
    Group.STREAMING    -> DaldaNoPalette.green to Icons.Rounded.PlayArrow
    Group.VOICE        -> DaldaNoPalette.purple to Icons.Rounded.Mic
    Group.CASTING      -> DaldaNoPalette.blue to Icons.Rounded.Cast
}

/** Short warning chip text for the groups whose removal has a visible cost. */
private fun Group.warning(): String? = when (this) {
    // Only these four groups get a warning chip; help() below lists exactly the same four, and
    // GroupCard relies on that when it calls help()!! after finding a non-null warning.
    Group.VOICE -> "Voice button stops"
    Group.CASTING -> "No casting to TV"
    Group.UPDATES -> "No TV updates"
    Group.STREAMING -> "Only unused ones"
    else -> null
}

/** The longer explanation behind the same warning, shown from its info button. */
private fun Group.help(): String? = when (this) {
    // Keep these keys in step with warning(): a group with a warning chip but no help text would
    // throw from the !! in GroupCard.
    Group.VOICE -> "Off means the remote's voice button stops working."
    Group.CASTING ->
        "Off means you can't cast from your phone to this TV."
    Group.UPDATES ->
        "Off stops firmware updates. Turn back on before updating."
    Group.STREAMING ->
        "Only ones you don't use. Your sign-ins come back if you turn them on again."
    else -> null
}

/**
 * Every choice leaves through the callbacks, and the screen only redraws from the next
 * ReviewState; the defaulted callbacks do nothing, so a caller that leaves them out gets taps with
 * no effect.
 */
@Composable
fun ReviewScreen(
    s: ReviewState,
    onToggleApp: (String) -> Unit,
    onToggleGroup: (Group, Boolean) -> Unit,
    onStart: () -> Unit,
    onRetryBackup: () -> Unit,
    onDone: () -> Unit,
    onShowMore: () -> Unit = {},
    onAllApps: () -> Unit = {},
    onUninstall: (Boolean) -> Unit = {},
    onBack: () -> Unit = {},
    tvName: String? = null,
) {
    // s.selected is one set shared by the group cards and the extra-apps card, so this counts
    // picks across all of them; it drives both the button label and whether the button is enabled.
    val selectedCount = s.selected.size
    // ScreenFrame takes the top bar lambda, the button lambda and then the body as its trailing
    // lambda.
    ScreenFrame(
        {
            TopBar("返回首页", onBack, tvName)
        },
        {
            // With no tested list there is nothing to start, so the only action is Finish, which
            // calls onDone.
            if (s.noList) {
                BigButton("Finish", onDone, Modifier, DaldaNoPalette.blue)
            } else {
                // Enabled only when the backup is Saved and at least one app is picked, so the
                // button stays greyed out while the backup runs or after it fails, even though the
                // frame still shows it.
                BigButton(
                    text = when {
                        // Label examples: 0 picked reads "Pick apps to turn off", 1 reads "Turn
                        // off 1 app", 3 reads "Turn off 3 apps".
                        selectedCount == 0 -> "Pick apps to turn off"
                        else -> "Turn off $selectedCount app" +
                            if (selectedCount == 1) "" else "s"
                    },
                    onClick = onStart,
                    modifier = Modifier,
                    color = DaldaNoPalette.green,
                    enabled = s.backup == BackupStatus.Saved && selectedCount > 0,
                )
            }
        },
    ) {
        Title("应用精简")

        // Nothing else is shown until the backup is saved.
        if (s.backup != BackupStatus.Saved) {
            BackupHeader(s.backup, onRetryBackup)
            // Returning from the body skips every later card, but the top bar and button are still
            // drawn, and the same backup check keeps the button disabled.
            return@ScreenFrame
        }

        // Reached only after the Saved check above, so the header here always shows the saved
        // chip.
        if (s.noList) {
            BackupHeader(s.backup, onRetryBackup)
            Title("No tested list for this TV yet")
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText("Nothing will be changed.", Modifier.weight(1f), DaldaNoPalette.muted, style = MaterialTheme.typography.bodyLarge)
                MoreInfo("No tested list yet") { NeedBlurb() }
            }
            return@ScreenFrame
        }

        ChipRow {
            BackupHeader(s.backup, onRetryBackup)
            // An exact list gets no extra chip; only a list taken from a similar model is flagged.
            if (!s.exact) {
                // One chip, with the whole story one tap away.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    InfoChip(Icons.Rounded.Info, "Similar model", DaldaNoPalette.yellow, DaldaNoPalette.ink)
                    MoreInfo("Similar model", color = DaldaNoPalette.ink) {
                        // Both names may be null, and the fallbacks keep the sentence whole: with
                        // listTitle null and yourTv "X" it reads "This list is for a similar
                        // model, not tested on your X."
                        val listTitle = s.listTitle ?: "a similar model"
                        val yours = s.yourTv?.let { "your $it" } ?: "yours"
                        Body(
                            "This list is for " + listTitle + ", not tested on " + yours +
                                ". The safe parts are switched on; look through the rest.",
                            DaldaNoPalette.ink,
                        )
                        Body(
                            "Touch and hold any app to see its package ID.",
                            DaldaNoPalette.muted,
                        )
                    }
                }
            }
        }

        if (s.fewFound) {
            // The count passed in is every candidate across all groups, not the extra apps.
            FewFoundCard(
                foundCount = s.candidates.size,
                onShowMore = onShowMore,
            )
        }

        // Cards follow the declaration order of Group.entries, not the order of s.candidates, and
        // a group with no candidates gets no card.
        Group.entries.forEach { group ->
            val items = s.candidates.filter { it.group == group }
            if (items.isEmpty()) return@forEach
            GroupCard(
                group = group,
                items = items,
                selected = s.selected,
                onToggleApp = onToggleApp,
                onToggleGroup = onToggleGroup,
            )
        }

        // Apps from other TVs' lists that this TV's list didn't name.
        if (s.extra.isNotEmpty()) {
            // These chips share the selection set and toggle callback with the group cards, so
            // picking one here also raises selectedCount and the button label.
            MoreAppsCard(
                items = s.extra,
                selected = s.selected,
                onToggleApp = onToggleApp,
            )
        }
        // The kept and all-apps cards appear whenever a list exists, whatever is picked.
        KeptCard(s.kept)
        AllAppsCard(onClick = onAllApps)
    }
}

@Composable
private fun BackupHeader(backup: BackupStatus, onRetry: () -> Unit) {
    // Covers Running, Saved and Failed; for Failed, the backup's message is joined to the fixed
    // sentence by a single space.
    when (backup) {
        BackupStatus.Running -> Bubble("Saving a backup…", content = spinner)
        BackupStatus.Saved -> InfoChip(Icons.Rounded.CheckCircle, "Backup saved")
        is BackupStatus.Failed -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Note(
                "${backup.message} DaldaNo won't change anything without a backup.",
                DaldaNoPalette.redSoft,
                DaldaNoPalette.red,
            )
            // Retry only calls onRetry; this composable changes no state itself.
            TextLink("Try the backup again", onRetry)
        }
    }
}

@Composable
private fun FewFoundCard(foundCount: Int, onShowMore: () -> Unit) {
    CardBox(tint = DaldaNoPalette.blueSoft) {
        // Picks singular or plural wording: 1 gives "We found 1 app we're sure about", 4 gives "We
        // found 4 apps we're sure about".
        val found = if (foundCount == 1) "We found 1 app we're sure about" else "We found $foundCount apps we're sure about"
        AppText(found, style = MaterialTheme.typography.titleMedium, color = DaldaNoPalette.ink)
        Spacer(Modifier.heightIn(min = 10.dp))
        BigButton("查看更多应用", onShowMore, Modifier, DaldaNoPalette.grey, DaldaNoPalette.ink)
    }
}

/** Apps found through other TVs' lists, grouped like the main list. */
@Composable
private fun MoreAppsCard(items: List<Candidate>, selected: Set<String>, onToggleApp: (String) -> Unit) {
    // Unlike GroupCard, this card has no group switch and no per-group help button; each group
    // gets only a subheading and, where one exists, its warning chip.
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.AddCircle, DaldaNoPalette.blue)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                AppText("More apps (" + items.size + ")", style = MaterialTheme.typography.titleMedium, color = DaldaNoPalette.ink)
                AppText("From other TVs' lists", style = MaterialTheme.typography.labelMedium, color = DaldaNoPalette.muted)
            }
            MoreInfo("More apps", content = installedAppsNotes)
        }
        // Walking Group.entries keeps the sub-lists in the same order as the main group cards;
        // groups with no items here are skipped.
        for (group in Group.entries) {
            val inGroup = items.filter { it.group == group }
            if (inGroup.isEmpty()) continue
            ChipRow(Modifier.padding(top = 12.dp)) {
                AppText(group.title, style = MaterialTheme.typography.labelMedium, color = DaldaNoPalette.muted)
                group.warning()?.let { WarningChip(it) }
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                inGroup.forEach { c ->
                    AppChip(c, picked = c.pkg in selected) { onToggleApp(c.pkg) }
                }
            }
        }
    }
}

@Composable
private fun WarningChip(text: String) {
    InfoChip(Icons.Rounded.WarningAmber, text, DaldaNoPalette.amber, DaldaNoPalette.amberInk)
}

@Composable
private fun GroupCard(
    group: Group,
    items: List<Candidate>,
    selected: Set<String>,
    onToggleApp: (String) -> Unit,
    onToggleGroup: (Group, Boolean) -> Unit,
) {
    // How many of this group's apps are picked, for example 2 when two of its five packages are in
    // selected.
    val groupChosen = items.count { it.pkg in selected }
    val (badgeColor, badgeIcon) = group.badge()
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(badgeIcon, badgeColor)
            Spacer(Modifier.width(12.dp))
            // Name and count in one text, so they are read together.
            AppText(
                "${group.title} (${items.size})",
                Modifier.weight(1f),
                DaldaNoPalette.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            // The switch shows on when at least one app in the group is picked, so a partly chosen
            // group reads as on; flipping it sends the new value to onToggleGroup, and the caller
            // changes the individual picks.
            Toggle(
                checked = groupChosen > 0,
                onCheckedChange = { onToggleGroup(group, it) },
                label = group.title,
            )
        }
        val warning = group.warning()
        if (warning != null) {
            // The chip names the cost; the info button explains it.
            Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                WarningChip(warning)
                // The !! holds because help() returns text for exactly the groups where warning()
                // does.
                MoreInfo(group.title, color = DaldaNoPalette.amberInk) { Body(group.help()!!, DaldaNoPalette.ink) }
            }
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items.forEach { candidate ->
                AppChip(candidate, picked = candidate.pkg in selected) { onToggleApp(candidate.pkg) }
            }
        }
    }
}

/** One app chip: tap toggles it, long-press opens its details. */
@Composable
fun AppChipLayout(
    pkg: String,
    label: String,
    picked: Boolean,
    note: String = "",
    onClick: () -> Unit,
) {
    // Whether the details sheet is open; kept across configuration changes.
    var details by rememberSaveable { mutableStateOf(false) }

    // The sheet is composed only while details is true; the long-press below sets the flag, and
    // the sheet's dismiss lambda clears it.
    if (details) { AppDetailsSheet(label, pkg, note) { details = false } }
    // Icon and name carry the meaning; a dimmed chip stays on. The long-press
    // has its own label for TalkBack.
    Column(
        modifier = Modifier
            .width(80.dp)
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(
                role = Role.Checkbox,
                onLongClickLabel = "Show package ID",
                onLongClick = { details = true },
                onClick = onClick,
            )
            .semantics {
                // TalkBack speaks the picked state in words, alongside the Checkbox role set
                // above.
                stateDescription = if (picked) "will be turned off" else "stays on"
            }
            .padding(horizontal = 2.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An unpicked app draws its icon at 40% opacity and its label in the muted colour, so
        // picked apps stand out.
        Box(Modifier.alpha(if (picked) 1f else 0.4f)) { AppIcon(pkg, label, 46.dp) }
        AppText(
            label,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            color = if (picked) DaldaNoPalette.ink else DaldaNoPalette.muted,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun AppChip(c: Candidate, picked: Boolean, onClick: () -> Unit) {
    // Passes the candidate's package, label and note straight through; only the details sheet
    // shows the note.
    AppChipLayout(c.pkg, c.label, picked, c.note, onClick)
}

@Composable
private fun AllAppsCard(onClick: () -> Unit) {
    // The card shows the all-apps row; its whole area acts as the tap target.
    Outline(
        // Clickable with the Button role, so TalkBack reads it as a button.
        Modifier
            .clip(RoundedCornerShape(22.dp))
            .clickable(role = Role.Button, onClick = onClick),
    ) { allAppsRow() }
}

@Composable
private fun KeptCard(kept: List<String>) {
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(Icons.Rounded.Lock, Color(0xFF9AA3B8))
            Spacer(Modifier.width(12.dp))
            AppText("Always kept", color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
        }
        // The five fixed names come first, then at most the first 12 entries of kept, all joined
        // with middle dots; with 15 kept apps the line lists 17 names, and the last 3 kept apps
        // are not shown.
        val keptText = (listOf(
            "Play Store", "Google Play Services", "keyboard",
            "remote and Bluetooth", "TV inputs and Live TV",
        ) + kept.take(12)).joinToString(" · ")
        AppText(
            keptText,
            style = MaterialTheme.typography.bodyMedium,
            color = DaldaNoPalette.muted,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
