/*
 * Draws the screen that lists every app on the TV. It has a header with a row count, a search
 * field, a choice between turning apps off and uninstalling them, chips that estimate savings for
 * the picked apps, and a list of rows grouped into sections. All selection and mode state lives in
 * the caller's ReviewState; this code only reads it and reports taps through the on… callbacks,
 * and keeps just the search text and the set of expanded origins itself. Rows flow from view.rows
 * through AllAppsView.search and then AllAppsView.sections. Each row is drawn by AppRowItem, which
 * adds Badges from that package's facts, and a confirmation dialog sits on top whenever
 * confirmPermanent holds packages.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Memory
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.daldano.core.lists.AllAppsView
import com.daldano.core.lists.AppRow
import com.daldano.core.lists.Origin
import com.daldano.core.ops.AppFacts
import com.daldano.mobile.BackupStatus
import com.daldano.mobile.ReviewState
import com.daldano.mobile.ui.AppDetailsSheet
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.ChipRow
import com.daldano.mobile.ui.ChoiceCard
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.InfoChip
import com.daldano.mobile.ui.MoreInfo
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar

// Full app list: searchable, grouped by origin, with a picker for turning off or uninstalling
// the selected apps.
@Composable
fun AllAppsScreen(
    s: ReviewState,
    labels: Map<String, String>,
    onToggle: (String) -> Unit,
    onUninstall: (Boolean) -> Unit,
    onStart: () -> Unit,
    onClose: () -> Unit,
    onConfirmPermanent: () -> Unit,
    onCancelPermanent: () -> Unit,
) {
    // While the ReviewState has no all-apps view yet, nothing is drawn at all, not even the
    // permanent-uninstall dialog at the end.
    val view = s.all ?: return
    val total = s.selected.size
    // The query uses rememberSaveable, so it survives activity recreation; the expanded set below
    // uses plain remember and goes back to all collapsed.
    var query by rememberSaveable { mutableStateOf("") }

    // Origins whose extra rows are expanded; all start collapsed. Searching opens every section.
    var expanded by remember { mutableStateOf(setOf<Origin>()) }

    // The bottom button's label follows the count and the mode. In uninstall mode with 3 picked it
    // reads "Uninstall 3 apps", in turn-off mode with 1 picked "Turn off 1 app", and with none
    // picked "Pick apps". It stays disabled until something is picked, loading has finished and
    // the backup status is Saved.
    ScreenFrame(
        topBar = {
            TopBar("返回应用精简", onClose, null)
        },
        bottomBar = {
            val verb = if (s.uninstall) "Uninstall" else "Turn off"
            BigButton(
                if (total == 0) "Pick apps" else "$verb $total app" + if (total == 1) "" else "s",
                onStart,
                color = if (s.uninstall) DaldaNoPalette.red else DaldaNoPalette.green,
                enabled = total > 0 && !view.loading && s.backup == BackupStatus.Saved,
            )
        },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chip beside the title counts view.rows, the full list, so it does not change
            // while a search narrows the sections.
            Title("All apps on this TV", modifier = Modifier.weight(1f))
            if (!view.loading) {
                InfoChip(
                    icon = Icons.Rounded.Memory,
                    text = view.rows.size.toString(),
                    container = DaldaNoPalette.blueSoft,
                    onContainer = DaldaNoPalette.ink,
                )
            }
        }
        // While loading, only the spinner line is shown under the title; the search field, method
        // choice and list wait until view.loading is false.
        if (view.loading) {
            Row(modifier = Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Spinner(26.dp)
                Spacer(Modifier.width(12.dp))
                AppText(
                    "Reading every app on your TV…",
                    color = DaldaNoPalette.muted,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // This ends only the ScreenFrame content lambda, so the dialog check after ScreenFrame
            // still runs during loading.
            return@ScreenFrame
        }

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            placeholder = { AppText("Search (name or package id)") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = if (query.isEmpty()) null else {
                {
                    // Clearing empties the query, which hides this icon again and returns the
                    // sections to the collapsed or expanded state held in expanded.
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Clear search")
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )

        // ---- How ----
        MethodChoice(uninstall = s.uninstall, onUninstall = onUninstall)

        // ---- Savings readout ----
        if (total > 0) {
            // Savings are worked out again on each recomposition from the picked packages and the
            // facts map. The RAM and storage chips appear only when their value is above zero, so
            // "N picked" can be the only chip.
            val savings = AllAppsView.savings(s.selected, view.facts)
            ChipRow {
                InfoChip(
                    icon = Icons.Rounded.CheckCircle,
                    text = "$total picked",
                    container = DaldaNoPalette.greenSoft,
                    onContainer = DaldaNoPalette.greenInk,
                )
                if (savings.ramMb > 0) InfoChip(
                    icon = Icons.Rounded.Memory,
                    text = "~${savings.ramMb} MB RAM",
                    container = DaldaNoPalette.blueSoft,
                    onContainer = DaldaNoPalette.ink,
                )
                if (savings.storageMb > 0) InfoChip(
                    icon = Icons.Rounded.Storage,
                    text = "${savings.storageMb} MB",
                    container = DaldaNoPalette.grey,
                    onContainer = DaldaNoPalette.ink,
                )
            }
        }

        // ---- Grouped list ----
        val searching = query.isNotBlank()
        // The search runs over all rows first, and only the matches are grouped into sections with
        // the facts. An empty result shows the no-match line and no section headers.
        val searched = AllAppsView.search(view.rows, query)
        val sections = AllAppsView.sections(searched, view.facts)
        if (sections.isEmpty()) Body("No apps match \"${query.trim()}\".")
        sections.forEach { sec ->
            val isOpen = searching || sec.origin in expanded
            // Each section header shows a person icon for Origin.YOURS and a TV icon for any other
            // origin, followed by the title and sec.size.
            Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (sec.origin == Origin.YOURS) Icons.Rounded.Person else Icons.Rounded.Tv,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DaldaNoPalette.muted,
                )
                Spacer(Modifier.width(8.dp))
                AppText(
                    "${sec.title} (${sec.size.toString()})",
                    color = DaldaNoPalette.ink,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Removable rows are always drawn; the rows in sec.more are drawn further down, and
            // only when the section is open.
            sec.removable.forEach { row ->
                AppRowItem(row, labels, view.facts[row.pkg], picked = row.pkg in s.selected, onToggle)
            }
            // While searching, every section is forced open, so the link is hidden. Otherwise it
            // adds or removes this origin from expanded. For example, clicking "Show 5 more" adds
            // the origin, the five rows appear below, and the link then reads "Show fewer".
            if (sec.more.isNotEmpty() && !searching) {
                val count = sec.more.size.toString()
                TextLink(
                    if (isOpen) "Show fewer" else "Show $count more",
                    onClick = { expanded = if (isOpen) expanded - sec.origin else expanded + sec.origin },
                    chevron = if (isOpen) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                )
            }
            if (isOpen) {
                sec.more.forEach { row ->
                    AppRowItem(row, labels, view.facts[row.pkg], picked = row.pkg in s.selected, onToggle)
                }
            }
        }
    }

    // Permanent-uninstall warning; names come from labels, then the row label, then the package id.
    if (s.confirmPermanent.isNotEmpty()) {
        // Tapping outside the dialog or pressing back calls onCancelPermanent, the same as the
        // Cancel button.
        AlertDialog(
            onDismissRequest = onCancelPermanent,
            title = { AppText("Uninstall these permanently?", style = MaterialTheme.typography.titleLarge) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val names = s.confirmPermanent.joinToString(", ") { pkg ->
                        labels[pkg] ?: view.rows.firstOrNull { it.pkg == pkg }?.label ?: pkg
                    }
                    // At most six lines of names are shown, so a long list of packages ends in an
                    // ellipsis.
                    AppText(
                        names,
                        color = DaldaNoPalette.ink,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 6,
                        overflow = TextOverflow.Ellipsis,
                    )
                    AppText(
                        "These came from Google Play or a file. Uninstalling is permanent: Restore can't bring them back, but you can install them again.",
                        color = DaldaNoPalette.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
            confirmButton = { TextButton(onClick = onConfirmPermanent) { AppText("Uninstall anyway") } },
            dismissButton = { TextButton(onClick = onCancelPermanent) { AppText("Cancel") } },
            containerColor = DaldaNoPalette.card,
        )
    }
}

/**
 * The two cards act as one switch driven by a single boolean, so exactly one card is selected.
 * Each card reports a fixed value, so tapping the card that is already selected calls onUninstall
 * again with the current value.
 */
private @Composable fun MethodChoice(uninstall: Boolean, onUninstall: (Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(
                "How",
                modifier = Modifier.weight(1f),
                color = DaldaNoPalette.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            MoreInfo(heading = "Turn off or uninstall") {
                AppText(
                    text =
                        "Turning off makes an app sleep: the TV hides it until you re-enable it in Settings, " +
                            "and Restore brings it straight back. Uninstall deletes the app outright; from the " +
                            "built-in Play Store it comes back, but a downloaded file is gone for good. Pick the " +
                            "app first; a safety backup is saved before anything changes.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ChoiceCard(
                title = "Turn off",
                selected = !uninstall,
                onClick = { onUninstall(false) },
                modifier = Modifier.weight(1f),
            )
            ChoiceCard(
                title = "Uninstall",
                selected = uninstall,
                onClick = { onUninstall(true) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws one app row. The caller owns the selection: picked comes in as a parameter, and taps go
 * back out as the package id through onToggle.
 */
@Composable
private fun AppRowItem(
    row: AppRow,
    labels: Map<String, String>,
    facts: AppFacts?,
    picked: Boolean,
    onToggle: (String) -> Unit,
) {
    // Prefer the label from the labels map, falling back to the row's own label.
    val name = labels[row.pkg] ?: row.label
    // Press-and-hold opens read-only details (label, package id, note); a tap toggles selection.
    var detail by rememberSaveable { mutableStateOf(false) }
    // The details sheet is tied to this row's own saveable flag, so it stays open across
    // recreation until it is dismissed.
    if (detail) {
        AppDetailsSheet(
            label = name,
            pkg = row.pkg,
            note = row.note,
            onDismiss = { detail = false },
        )
    }
    // Locked rows ignore a tap, but a long press still opens their details sheet.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .combinedClickable(
                onLongClickLabel = "Show package ID",
                onLongClick = { detail = true },
                onClick = { if (!row.locked) onToggle(row.pkg) },
            )
            .heightIn(min = 56.dp)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(pkg = row.pkg, label = name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            AppText(
                text = name,
                style = MaterialTheme.typography.titleMedium,
                color = DaldaNoPalette.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (row.note.isNotBlank()) {
                // Rows kept by the TV's list get a warning icon and lose the list prefix.
                Row(verticalAlignment = Alignment.Top) {
                    if (row.keptByList) {
                        Icon(
                            imageVector = Icons.Rounded.WarningAmber,
                            contentDescription = null,
                            modifier = Modifier.padding(top = 1.dp).size(16.dp),
                            tint = DaldaNoPalette.amberInk,
                        )
                        Spacer(Modifier.width(4.dp))
                    }
                    // Only that exact leading text is stripped. A list-kept note that starts
                    // differently is shown whole, and for other rows removing the empty prefix
                    // leaves the note unchanged.
                    AppText(
                        text = row.note.removePrefix(if (row.keptByList) "This TV's list keeps it on. " else ""),
                        style = MaterialTheme.typography.labelMedium,
                        color = if (row.keptByList) DaldaNoPalette.amberInk else DaldaNoPalette.muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            AppText(
                text = row.pkg,
                style = MaterialTheme.typography.labelSmall,
                color = DaldaNoPalette.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Locked rows get no badges.
            if (!row.locked) Badges(row, facts)
        }
        Spacer(Modifier.width(8.dp))
        // A locked row shows a lock icon instead of a checkbox, so it cannot be picked from here.
        // The checkbox ignores the value it is given and just calls onToggle, so its tick changes
        // only when picked comes back changed from the caller.
        if (row.locked) {
            Icon(
                imageVector = Icons.Rounded.Lock,
                contentDescription = "Kept safe",
                modifier = Modifier.size(24.dp).padding(end = 0.dp),
                tint = DaldaNoPalette.muted,
            )
        } else {
            Checkbox(
                checked = picked,
                onCheckedChange = { onToggle(row.pkg) },
                colors = CheckboxDefaults.colors(checkedColor = DaldaNoPalette.blue),
            )
        }
    }
}

/**
 * Shows up to four chips for a row: RAM of at least 10 MB, starting at boot, storage of at least
 * 20 MB, and whether the origin is YOURS.
 */
@Composable
private fun Badges(row: AppRow, facts: AppFacts?) {
    // Storage is the sum of the app, data and cache sizes. Missing facts count as 0 MB and as not
    // starting at boot. For example, app 5, data 10 and cache 6 give 21 MB, which passes the 20 MB
    // threshold.
    val storage = facts?.let { it.appMb + it.dataMb + it.cacheMb } ?: 0
    val ram = facts?.ramMb ?: 0
    val boot = facts?.startsAtBoot == true
    val yours = row.origin == Origin.YOURS
    // When no chip would show, it returns before ChipRow, so the row gets no empty strip with top
    // padding. For example, 8 MB RAM, 12 MB storage, no boot start and a non-YOURS origin draws
    // nothing.
    if (ram < 10 && !boot && storage < 20 && !yours) return
    ChipRow(modifier = Modifier.padding(top = 4.dp)) {
        if (ram >= 10) InfoChip(Icons.Rounded.Memory, "$ram MB RAM", DaldaNoPalette.blueSoft, DaldaNoPalette.ink)
        if (boot) InfoChip(Icons.Rounded.PlayArrow, "Starts at boot", DaldaNoPalette.amber, DaldaNoPalette.amberInk)
        if (storage >= 20) InfoChip(Icons.Rounded.Storage, "$storage MB", DaldaNoPalette.grey, DaldaNoPalette.ink)
        if (yours) InfoChip(Icons.Rounded.Person, "Yours", DaldaNoPalette.greenSoft, DaldaNoPalette.greenInk)
    }
}
