/*
 * Small Compose building blocks: a colored pill, a wrapping chip row, a tinted icon tile, a
 * radio-style choice card, and an info trigger that opens a modal bottom sheet. MoreInfo keeps an
 * open flag in saveable state and shows InfoSheet only while that flag is true; the sheet's
 * dismiss callback clears it again. AppDetailsSheet reuses InfoSheet to show a package ID with a
 * clipboard copy action. Several functions take alias parameters that, when non-null, override the
 * main parameter, and locals of the same name shadow the originals.
 */
package com.daldano.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Small shared building blocks.

// One pill: an icon and a short line.
@Composable
fun InfoChip(icon: ImageVector, text: String, color: Color = DaldaNoPalette.greenSoft, textColor: Color = DaldaNoPalette.greenInk, container: Color? = null, onContainer: Color? = null) {
    // container and onContainer are other names for color and textColor.
    val color = container ?: color
    // Each alias wins when non-null, so a caller passing both container and color gets container;
    // these locals shadow the parameters for the rest of the body.
    val textColor = onContainer ?: textColor
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(color)
            .heightIn(min = 32.dp)
            .padding(start = 10.dp, top = 5.dp, end = 12.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description, so accessibility reads only the text; icon and text share
        // the same textColor.
        Icon(icon, contentDescription = null, tint = textColor, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        AppText(text, color = textColor, style = MaterialTheme.typography.labelMedium)
    }
}

// Chips laid out in rows that wrap, optionally centered.
@Composable
fun ChipRow(
    modifier: Modifier = Modifier,
    center: Boolean = false,
    centered: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Either flag turns centering on; with both false the chips stay start-aligned.
    val center = center || centered
    // The 8.dp gap applies between chips in a row and between wrapped rows; fillMaxWidth gives
    // centering a full width to center within.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (center) Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally)
        else Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

// A rounded tile holding one glyph, tinted from `color`.
@Composable
fun IconBadge(icon: ImageVector, color: Color, size: Dp = 36.dp, tint: Color = color) {
    // Corners and glyph scale with size: at the default 36.dp the radius is 10.8.dp and the glyph
    // about 20.9.dp. The fill uses color at 0.13 alpha and the border at 0.25, while tint defaults
    // to the full color.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.3f))
            .background(color.copy(alpha = 0.13f))
            .border(1.dp, color.copy(alpha = 0.25f), RoundedCornerShape(size * 0.3f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size * 0.58f))
    }
}

// Opens a sheet holding `content` when tapped.
//
// Two shapes. With no `link` it is just the round info glyph.
// With a `link` it is a tappable line of text next to the glyph.
@Composable
fun MoreInfo(
    title: String = "",
    link: String? = null,
    color: Color = DaldaNoPalette.blue,
    heading: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // heading is another name for title.
    val title = heading ?: title
    // rememberSaveable keeps the sheet open across configuration changes such as rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    if (link == null) {
        // The 44.dp circle is the tap target, larger than the 24.dp glyph; because the icon has no
        // description, the semantics label built from title is what accessibility announces.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button) { open = true }
                .semantics { contentDescription = "More about $title" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Info, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
        }
    } else {
        // clip comes before clickable so the ripple stays inside the rounded corners, and heightIn
        // keeps the link at least 44.dp tall.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button) { open = true }
                .heightIn(min = 44.dp)
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.Info, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(6.dp))
            AppText(link, color = color, style = MaterialTheme.typography.titleMedium)
        }
    }

    // The sheet is in composition only while open is true; dismissing it sets open to false, which
    // removes it.
    if (open) {
        InfoSheet(title = title, onDismiss = { open = false }, content = content)
    }
}

/**
 * ModalBottomSheet and its state are experimental Material3 APIs, so this opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InfoSheet(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at a half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = DaldaNoPalette.card,
    ) {
        // verticalScroll lets long content scroll within the sheet, and navigationBarsPadding
        // keeps the last item clear of the system navigation bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = 22.dp, end = 22.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The order is fixed: title, then the caller's content, then a button that calls
            // onDismiss, the same callback the sheet uses for a swipe down or an outside tap.
            Title(title)
            content()
            BigButton(text = "知道了", onClick = onDismiss)
        }
    }
}

// The selectable card. `preview` is drawn above the text row, `tag` as a small
// green pill under the title and `line`.
@Composable
fun ChoiceCard(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tag: String? = null,
    line: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    preview: (@Composable () -> Unit)? = null,
    content: (@Composable () -> Unit)? = null,
) {
    // content is another name for preview.
    val preview = preview ?: content
    // One shape drives the clip, the border and the selection ripple bounds, so all of them share
    // 22.dp corners.
    val shape = RoundedCornerShape(22.dp)
    // selected switches border width, border color and background together; selectable with the
    // RadioButton role reports the selected state to accessibility, and with enabled false taps do
    // nothing. The padding comes after selectable, so it lies inside the tap area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .border(
                if (selected) 1.5.dp else 1.dp,
                if (selected) DaldaNoPalette.blue else DaldaNoPalette.line,
                shape,
            )
            .background(if (selected) DaldaNoPalette.blueSoft else DaldaNoPalette.card)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            )
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // When both preview and content are null, nothing is drawn above the text row.
        preview?.invoke()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 32.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        // The badge and its spacer appear only when an icon is given, so text starts at the row's
        // edge otherwise.
        if (icon != null) {
            IconBadge(icon = icon, color = DaldaNoPalette.blue, size = 40.dp)
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) gives the text all remaining width, so the check icon at the end keeps its
        // room; title and line each stop at two lines with an ellipsis.
        Column(Modifier.weight(1f)) {
            AppText(title, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (line != null) {
                AppText(line, color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The first padding acts as a gap above the pill, then clip and background shape it,
            // and the inner padding sets the space around the tag text.
            if (tag != null) {
                AppText(
                    tag,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(DaldaNoPalette.greenSoft)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = DaldaNoPalette.greenInk,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
            // The check mark appears only when the card is selected and carries its own
            // description for accessibility.
            if (selected) {
                Icon(Icons.Rounded.CheckCircle, contentDescription = "Selected", tint = DaldaNoPalette.blue, modifier = Modifier.size(28.dp))
            }
        }
    }
}

// Details for one app: its package ID with a copy action, and an optional note.
@Composable
fun AppDetailsSheet(label: String, pkg: String, note: String, onDismiss: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    // copied only ever turns true here, so the link keeps reading "Copied" for as long as this
    // sheet stays in composition.
    var copied by rememberSaveable { mutableStateOf(false) }

    InfoSheet(title = label, onDismiss = onDismiss) {
        AppText("Package ID", color = DaldaNoPalette.muted, style = MaterialTheme.typography.labelMedium)
        AppText(pkg, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)

        TextLink(if (copied) "Copied" else "Copy package ID") {
            // The whole package ID string is placed on the system clipboard as an AnnotatedString.
            clipboard.setText(AnnotatedString(pkg))
            copied = true
        }

        // A note that is empty or only whitespace is skipped entirely.
        if (note.isNotBlank()) {
            Body(note, color = DaldaNoPalette.ink)
        }
        // This hint is shown every time, whether or not a note exists.
        Body(
            "Search the package ID online to see what the app does before you turn it off.",
            color = DaldaNoPalette.muted,
        )
    }
}
