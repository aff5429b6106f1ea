/*
 * Shows the TV's apps as a searchable, sectioned list and lets the user open one to turn it off or
 * uninstall it. AppsScreen reads everything from AppsState and never changes it; each user action
 * is passed up through a callback with the package name. Tapping a row calls onOpen, and the
 * parent's s.open then brings up AppActionSheet. Choosing uninstall there only records the package
 * and closes the sheet, and the AlertDialog that follows makes the actual onUninstall call. While
 * s.busy holds a package, rows and the confirm button are disabled.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldano.core.lists.AllAppsView
import com.daldano.core.lists.AppRow
import com.daldano.core.lists.Tier
import com.daldano.mobile.AppsState
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.AppDetailsSheet
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.InfoSheet
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.SafetyBanner
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar

@Composable
fun AppsScreen(
    s: AppsState,
    labels: Map<String, String>,
    tvName: String?,
    onOpen: (pkg: String) -> Unit,
    onClose: () -> Unit,
    onTurnOff: (pkg: String) -> Unit,
    onUninstall: (pkg: String) -> Unit,
    onBack: () -> Unit,
    onReload: () -> Unit = {},
) {
    // Local UI state: the search text and the package awaiting uninstall confirmation.
    var query by rememberSaveable { mutableStateOf("") }
    // Holds the package waiting for confirmation, or null when no dialog is shown;
    // rememberSaveable keeps it across configuration changes.
    var confirmUninstall by rememberSaveable { mutableStateOf<String?>(null) }

    // The early returns below leave only this content lambda, so the action sheet and confirmation
    // dialog after ScreenFrame can still appear while loading or with an empty list.
    ScreenFrame(top = { TopBar("返回首页", onBack, tvName) }) {
        Title("应用管理")
        Body(
            "管理电视应用，操作前会保存备份。停用和预装应用移除可以恢复；自行安装的应用永久卸载后，需要重新安装。",
            color = DaldaNoPalette.muted,
        )

        // A message with ok set shows as a safety banner; any other message shows as a red note.
        s.message?.let {
            if (it.ok) SafetyBanner(it.message) else Note(it.message, DaldaNoPalette.redSoft, DaldaNoPalette.red)
        }

        // While loading, only the spinner is shown, with no search field or list.
        if (s.loading) {
            Row(Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Spinner(26.dp)
                Spacer(Modifier.width(12.dp))
                AppText("Reading every app on your TV…", color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyLarge)
            }
            return@ScreenFrame
        }

        // Checked after loading, so this retry prompt appears only once a finished read produced
        // no rows.
        if (s.rows.isEmpty()) {
            // Nothing was read from the TV: offer a retry.
            Body("暂未读取到电视应用。请确认电视连接正常后重试。")
            TextLink("重新读取应用", onClick = onReload)
            return@ScreenFrame
        }

        // The clear button exists only while the query has text, and tapping it resets the query
        // to empty.
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search by name or package") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton({ query = "" }) { Text("×", fontSize = 22.sp) } }
            },
            shape = RoundedCornerShape(16.dp),
        )
        // Sections are built from the rows that match the search.
        val allSections = AllAppsView.sections(AllAppsView.search(s.rows, query), s.facts)
        // Rows are known to be non-empty at this point, so an empty result is reported against the
        // trimmed query.
        if (allSections.isEmpty()) {
            Body("No apps match \"${query.trim()}\".")
        }
        for (section in allSections) {
            AppText("${section.title} (${section.size})", Modifier.padding(top = 4.dp), DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
            for (row in section.all) {
                // A label from the labels map takes precedence over the row's own label.
                val label = labels[row.pkg] ?: row.label
                // Only the row whose package equals s.busy shows a spinner, but every row stops
                // responding to taps while any package is busy.
                AppLine(row, label, busy = s.busy == row.pkg, enabled = s.busy == null) {
                    onOpen(row.pkg)
                }
            }
        }
    }

    // Open sheet: details while locked, actions otherwise.
    val openRow = s.open?.let { pkg -> s.rows.firstOrNull { it.pkg == pkg } }
    // If s.open names a package that is no longer in s.rows, no sheet is shown.
    if (openRow != null) {
        // The sheet's uninstall does not remove anything; it stores the package for the dialog and
        // closes the sheet so the dialog replaces it.
        AppActionSheet(
            row = openRow,
            name = labels[openRow.pkg] ?: openRow.label,
            onClose = onClose,
            onTurnOff = onTurnOff,
            onUninstall = { pkg -> confirmUninstall = pkg; onClose() },
        )
    }

    // Uninstall confirmation.
    confirmUninstall?.let { pkg ->
        val row = s.rows.firstOrNull { it.pkg == pkg }
        // The dialog is drawn only while the pending package still has a row in s.rows.
        if (row != null) {
            // Apps in Tier.YOURS get the wording for a permanent uninstall; every other tier gets
            // the wording for a removal that can be restored.
            val permanent = row.tier == Tier.YOURS
            // Confirm clears the pending package before calling onUninstall, so the dialog closes
            // right away; it is disabled while another operation is busy, and dismissing just
            // clears the package.
            AlertDialog(
                onDismissRequest = { confirmUninstall = null },
                title = { AppText(if (permanent) "永久卸载应用？" else "从此电视移除应用？") },
                text = {
                    val label = labels[pkg] ?: row.label
                    AppText(
                        if (permanent) "$label 将被永久卸载，恢复功能无法找回，需要重新安装。"
                        else "$label 将从此电视移除，可以通过恢复功能找回。"
                    )
                },
                confirmButton = {
                    TextButton(
                        { confirmUninstall = null; onUninstall(pkg) },
                        enabled = s.busy == null,
                    ) { Text("卸载", color = DaldaNoPalette.red) }
                },
                dismissButton = {
                    TextButton({ confirmUninstall = null }) { Text("取消") }
                },
            )
        }
    }
}

/**
 * Draws one tappable list row: the icon, then the name (up to two lines) over the package name,
 * then a status icon at the end.
 */
@Composable
private fun AppLine(row: AppRow, name: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple follows the rounded corners; heightIn keeps
    // every row at least 56dp tall.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, enabled = enabled, onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(row.pkg, name, 44.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text whatever width is left, so the trailing icon is never pushed
        // off the row.
        Column(Modifier.weight(1f)) {
            AppText(name, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, translate = false)
            AppText(row.pkg, color = DaldaNoPalette.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        when {
            // The checks run in order: a busy row shows the spinner even if it is locked, and only
            // unlocked, idle rows show the chevron.
            busy -> Spinner(22.dp)
            row.locked -> Icon(Icons.Rounded.Lock, contentDescription = "Kept safe", modifier = Modifier.size(22.dp), tint = DaldaNoPalette.muted)
            else -> Icon(Icons.Rounded.ChevronRight, contentDescription = null, modifier = Modifier.size(26.dp), tint = DaldaNoPalette.muted)
        }
    }
}

/**
 * The open app's sheet: read-only details while the app is locked, otherwise its package,
 * its note and the turn-off / uninstall actions.
 */
@Composable
private fun AppActionSheet(
    row: AppRow,
    name: String,
    onClose: () -> Unit,
    onTurnOff: (pkg: String) -> Unit,
    onUninstall: (pkg: String) -> Unit,
) {
    // A locked row returns here, so neither the turn-off nor the uninstall button is ever offered
    // for it.
    if (row.locked) {
        // Locked apps get the read-only detail sheet.
        AppDetailsSheet(name, row.pkg, row.note, onClose)
        return
    }

    // Whether the user installed the app decides the note, whether Turn off is shown, and the
    // uninstall button's label and colours.
    val yours = row.tier == Tier.YOURS
    InfoSheet(name, onClose) {
        AppText(row.pkg, color = DaldaNoPalette.muted, style = MaterialTheme.typography.labelMedium)
        // A blank note shows nothing at all, not even an empty body.
        if (row.note.isNotBlank()) {
            // The list's stock lead-in is dropped; the rest of the note is shown.
            Body(row.note.removePrefix("This TV's list keeps it on. "), color = DaldaNoPalette.ink)
        }
        // The first matching case wins: user-installed apps get the permanence note, apps kept by
        // the list or in YOUR_CALL get an amber caution, and all others get a plain explanation.
        if (yours) {
            Note("You installed this app. Uninstalling is permanent: Restore can't bring it back, but you can install it again from Google Play.")
        } else if (row.keptByList || row.tier == Tier.YOUR_CALL) {
            Note(
                "Think first: this app may be used by your TV or remote. Turning it off is easy to undo.",
                DaldaNoPalette.amber, DaldaNoPalette.amberInk,
            )
        } else {
            Body("Turning it off hides it and stops it from running. One tap brings it back.", color = DaldaNoPalette.muted)
        }
        // Apps the user installed are only offered an uninstall.
        if (!yours) {
            // Turn off goes straight to onTurnOff with no confirmation step.
            BigButton("Turn off", { onTurnOff(row.pkg) }, color = DaldaNoPalette.green)
        }
        // Red with a dark text colour marks the permanent uninstall of a user-installed app; grey
        // marks removing any other app from this TV.
        BigButton(
            if (yours) "Uninstall for good" else "Uninstall for this TV",
            { onUninstall(row.pkg) },
            color = if (yours) DaldaNoPalette.red else DaldaNoPalette.grey,
            contentColor = if (yours) Color(0xFF381316) else DaldaNoPalette.ink,
        )
    }
}
