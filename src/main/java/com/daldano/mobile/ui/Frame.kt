/*
 * Shared Compose building blocks for the app's screens. ScreenFrame sets out a page as a fixed top
 * slot, a scrolling body and a fixed bottom dock, and the other composables fill those slots:
 * TopBar, Title, Body, Bubble, NumberedStep, TvCard, Badge, Toggle and Outline. HeroMascot and
 * TvPicture draw TV illustrations on a Canvas. Many functions accept alias parameters, and these
 * are merged with elvis chains so the first non-null value wins. Colours come from DaldaNoPalette
 * and text goes through AppText; no state is kept between calls.
 */
package com.daldano.mobile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Full-screen page frame: optional top bar, scrolling body and optional bottom dock. */
@Composable
public fun ScreenFrame(
    top: @Composable (() -> Unit)? = null,
    bottom: @Composable (ColumnScope.() -> Unit)? = null,
    topBar: @Composable (() -> Unit)? = null,
    header: @Composable (() -> Unit)? = null,
    bottomBar: @Composable (ColumnScope.() -> Unit)? = null,
    footer: @Composable (ColumnScope.() -> Unit)? = null,
    actions: @Composable (ColumnScope.() -> Unit)? = null,
    body: @Composable ColumnScope.() -> Unit,
) {
    // topBar and header are other names for top; bottomBar, footer and actions for bottom.
    val top = top ?: topBar ?: header
    // The first non-null value wins in the order bottom, bottomBar, footer, actions, and later
    // aliases are ignored: passing both footer and actions renders only footer. The top chain
    // works the same way.
    val bottom = bottom ?: bottomBar ?: footer ?: actions
    // safeDrawingPadding and imePadding inset the whole page from system bars and the on-screen
    // keyboard, so the bottom dock moves up above the keyboard. TopCenter keeps the capped column
    // centred on wide screens.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DaldaNoPalette.backdrop)
            .safeDrawingPadding()
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The width is capped at 560.dp: on an 800.dp-wide screen the column is 560.dp wide and
        // centred by the outer Box, and on a 360.dp phone it takes the full width.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .padding(horizontal = 0.dp, vertical = 0.dp)
                .background(DaldaNoPalette.backdrop),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top slot sits in its own padded Box outside the scroll container, so it stays in
            // place while the body scrolls.
            top?.let {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 6.dp, end = 12.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    it()
                }
            }
            // weight(1f) gives the body whatever height is left after the top and bottom slots are
            // measured. That bounded height is what lets verticalScroll work and keeps the dock at
            // the bottom. Because padding comes after verticalScroll, it pads the scrolled content
            // and scrolls with it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) { body() }
            // The dock is laid out below the body rather than over it, centres its children
            // horizontally and spaces them 8.dp apart.
            bottom?.let { dock ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DaldaNoPalette.backdrop)
                        .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { dock() }
            }
        }
    }
}

/** Back link, optional settings link and an optional TV name chip. */
@Composable
public fun TopBar(
    back: String,
    onBack: () -> Unit,
    tvName: String? = null,
    showSettings: Boolean = true,
    right: String? = null,
) {
    // right is another name for tvName.
    val tvName = tvName ?: right
    // The weighted Spacer pushes the settings link and the TV chip to the end of the row, leaving
    // the back link at the start.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        TextLink(back, onClick = onBack, icon = Icons.AutoMirrored.Rounded.ArrowBack)
        Spacer(Modifier.weight(1f))
        if (showSettings) {
            // The settings handler is read from the LocalAppActions composition local, and only
            // when the link is shown, so an ancestor must provide it on screens that keep
            // showSettings true.
            val actions = LocalAppActions.current
            TextLink("Settings", onClick = actions.settings)
        }
        // The chip is capped at 150.dp and kept to one line with an ellipsis. The 999.dp corner
        // radius is larger than half the chip's height, so the shape is drawn as a full pill.
        tvName?.let {
            AppText(
                it,
                modifier = Modifier
                    .widthIn(max = 150.dp)
                    .background(DaldaNoPalette.grey, RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = DaldaNoPalette.muted,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Large page title marked as a heading. */
@Composable
public fun Title(text: String, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start, textAlign: TextAlign? = null) {
    // An explicit textAlign overrides align.
    val align = textAlign ?: align
    // fillMaxWidth gives the text a full-width box, so that centre or end alignment has room to
    // take effect. The heading semantics let screen-reader users jump between titles.
    AppText(
        text,
        modifier = modifier.fillMaxWidth().semantics { heading() },
        color = DaldaNoPalette.ink,
        style = MaterialTheme.typography.headlineMedium,
        textAlign = align,
    )
}

/** A muted descriptive body line. */
@Composable
public fun Body(
    text: String,
    color: Color = DaldaNoPalette.muted,
    align: TextAlign = TextAlign.Start,
) {
    // The text is full width for the same reason as Title: without it, align would have no visible
    // effect.
    AppText(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = color,
        style = MaterialTheme.typography.bodyLarge,
        textAlign = align,
    )
}

/** Heading capsule with an optional leading mark and a title. */
@Composable
public fun Bubble(
    text: String,
    color: Color = DaldaNoPalette.blueSoft,
    textColor: Color = DaldaNoPalette.ink,
    leading: @Composable (() -> Unit)? = null,
    bg: Color? = null,
    fg: Color? = null,
    content: @Composable (() -> Unit)? = null,
) {
    // bg, fg and content are other names for color, textColor and leading.
    val color = bg ?: color
    // fg and bg take precedence over textColor and color when both are given.
    val textColor = fg ?: textColor
    val leading = leading ?: content
    // clip comes before background so the fill follows the 26.dp rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(color)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 12.dp gap is added only when a leading mark exists, so a bare title starts right at
        // the padding edge.
        leading?.let {
            it()
            Spacer(Modifier.width(12.dp))
        }
        AppText(
            text,
            modifier = Modifier.semantics { heading() },
            color = textColor,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * Brand header: a compact title row below 120.dp, otherwise a drawn TV tile
 * on a stand.
 */
@Composable
public fun HeroMascot(worried: Boolean = false, mood: Mood = if (worried) Mood.WORRIED else Mood.STAND, height: Dp = 150.dp) {
    // Heights below 120.dp get the text row: 100.dp shows the row, while the default 150.dp draws
    // the TV. The early return skips the Canvas.
    if (height < 120.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            AppText(
                "DaldaNo",
                color = DaldaNoPalette.ink,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.weight(1f))
            // The subtitle depends only on worried, not on mood.
            AppText(
                if (worried) "连接状态" else "电视好伴侣",
                color = DaldaNoPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(height),
        ) {
            // Tile geometry is taken from the canvas size in pixels: 76% of the width, centred,
            // 68% of the height and 8% down. For a 400×300 px canvas the tile is 304×204 at (48,
            // 24).
            val tileW = size.width * 0.76f
            val tileH = size.height * 0.68f
            val tileX = (size.width - tileW) / 2f
            val tileY = size.height * 0.08f

            // Layers are painted in order, each over the last. First comes a dark shadow offset by
            // 8 and 12 px, then the bezel, the gradient screen and the highlight. These offsets
            // are raw pixels, so they do not scale with screen density.
            drawRoundRect(
                color = Color(0xFF0B0B0D),
                topLeft = Offset(tileX + 8f, tileY + 12f),
                size = Size(tileW, tileH),
                cornerRadius = CornerRadius(20f, 20f),
            )
            drawRoundRect(
                color = Color(0xFF29292D),
                topLeft = Offset(tileX, tileY),
                size = Size(tileW, tileH),
                cornerRadius = CornerRadius(18f, 18f),
            )
            // The screen is inset 7 px on each side, which is why 14 px is taken from each
            // dimension. The gradient still spans the whole tile, diagonally from top-left to
            // bottom-right.
            drawRoundRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color(0xFF9FB4C8), Color(0xFF456986), Color(0xFF162C46)),
                    start = Offset(tileX, tileY),
                    end = Offset(tileX + tileW, tileY + tileH),
                ),
                topLeft = Offset(tileX + 7f, tileY + 7f),
                size = Size(tileW - 14f, tileH - 14f),
                cornerRadius = CornerRadius(12f, 12f),
            )
            // A translucent glare panel is placed 20 px in from the tile corner and sized at 44%
            // by 62% of the tile.
            drawRoundRect(
                color = Color.White.copy(alpha = 0.10f),
                topLeft = Offset(tileX + 20f, tileY + 20f),
                size = Size(tileW * 0.44f, tileH * 0.62f),
                cornerRadius = CornerRadius(8f, 8f),
            )

            val stemPaint = Color(0xFF86868B)
            val tileBottom = tileY + tileH
            // A centred stem runs from just below the tile down 9% of the canvas height. On the
            // 300 px example, tileBottom is 24 + 204 = 228, so the stem runs from 230 to 255.
            drawLine(
                color = stemPaint,
                start = Offset(size.width * 0.50f, tileBottom + 2f),
                end = Offset(size.width * 0.50f, tileBottom + size.height * 0.09f),
                strokeWidth = 6f,
            )
            // The base bar starts where the stem ends, is 5 px tall and spans 39% to 61% of the
            // width, so it is centred under the stem.
            drawRoundRect(
                color = stemPaint,
                topLeft = Offset(size.width * 0.39f, tileBottom + size.height * 0.09f),
                size = Size(size.width * 0.22f, 5f),
                cornerRadius = CornerRadius(3f, 3f),
            )
        }
    }
}

/** The same header with its height given as [size]. */
@Composable
public fun HeroMascot(size: Dp, worried: Boolean = false, mood: Mood = if (worried) Mood.WORRIED else Mood.STAND) =
    HeroMascot(worried, mood, height = size)

/** A labelled on/off switch. */
@Composable
public fun Toggle(on: Boolean = false, onChange: (Boolean) -> Unit = {}, label: String, checked: Boolean? = null, onCheckedChange: ((Boolean) -> Unit)? = null) {
    // checked and onCheckedChange override on and onChange when given. label is never drawn; it
    // only becomes the switch's content description for accessibility.
    Switch(
        checked = checked ?: on,
        onCheckedChange = onCheckedChange ?: onChange,
        modifier = Modifier.semantics { contentDescription = label },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color(0xFF14281B),
            checkedTrackColor = DaldaNoPalette.green,
            checkedBorderColor = DaldaNoPalette.green,
            uncheckedThumbColor = DaldaNoPalette.muted,
            uncheckedTrackColor = DaldaNoPalette.grey,
            uncheckedBorderColor = DaldaNoPalette.line,
        ),
    )
}

/**
 * Draws a step row: a 34.dp blue circle with the step number, then the title and an optional muted
 * detail line. Top alignment keeps the number level with the title when the text wraps onto
 * several lines.
 */
@Composable
public fun NumberedStep(n: Int, title: String, detail: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(DaldaNoPalette.blue),
            contentAlignment = Alignment.Center,
        ) {
            AppText(
                n.toString(),
                color = Color(0xFF14213A),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the rest of the row width, so long titles wrap instead
        // of pushing past the edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                title,
                color = DaldaNoPalette.ink,
                style = MaterialTheme.typography.titleMedium,
            )
            detail?.let {
                AppText(
                    it,
                    color = DaldaNoPalette.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Draws a small TV on a canvas whose height is 0.66 of its width: the default 92.dp gives about
 * 60.7.dp. All measurements are fractions of the canvas, so the drawing scales with width.
 */
@Composable
public fun TvPicture(width: Dp = 92.dp) {
    Canvas(
        modifier = Modifier.size(width, width * 0.66f),
    ) {
        val w = size.width
        val h = size.height
        // The bezel corner radius is 4% of the width.
        val frame = w * 0.04f
        // The bezel fills the top 86% of the height, and the bottom 14% is left for the legs.
        drawRoundRect(
            color = DaldaNoPalette.grey,
            topLeft = Offset(0f, 0f),
            size = Size(w, h * 0.86f),
            cornerRadius = CornerRadius(frame, frame),
        )
        // The screen is inset 3.5% from the sides and 5% from the top, and is 93% wide and 74%
        // high. It uses the same three-stop gradient as the HeroMascot tile.
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(Color(0xFF9FB4C8), Color(0xFF456986), Color(0xFF162C46)),
                start = Offset(0f, 0f),
                end = Offset(w, h),
            ),
            topLeft = Offset(w * 0.035f, h * 0.05f),
            size = Size(w * 0.93f, h * 0.74f),
            cornerRadius = CornerRadius(w * 0.02f, w * 0.02f),
        )
        // The two legs splay outward: this one runs from 20% to 14% of the width, and the next one
        // mirrors it from 80% to 86%. Stroke width is 3% of the width.
        drawLine(
            color = DaldaNoPalette.muted,
            start = Offset(w * 0.20f, h * 0.86f),
            end = Offset(w * 0.14f, h),
            strokeWidth = w * 0.03f,
        )
        drawLine(
            color = DaldaNoPalette.muted,
            start = Offset(w * 0.80f, h * 0.86f),
            end = Offset(w * 0.86f, h),
            strokeWidth = w * 0.03f,
        )
    }
}

/** TV row: picture, scrolling title and subtitle, and a trailing slot or chevron. */
@Composable
public fun TvCard(
    title: String,
    subtitle: String = "",
    onClick: (() -> Unit)? = null,
    trailing: @Composable (() -> Unit)? = null,
    description: String? = null,
) {
    // description is another name for subtitle.
    val subtitle = description ?: subtitle
    // clip comes before background and clickable, so both the fill and the press ripple follow the
    // 22.dp corners. clickable is added only when onClick is non-null, so cards without a click
    // handler get no button role. heightIn comes before padding, so the 72.dp minimum includes the
    // 14.dp padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(DaldaNoPalette.card)
            .border(0.5.dp, DaldaNoPalette.line, RoundedCornerShape(22.dp))
            .then(
                if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick)
                else Modifier,
            )
            .heightIn(min = 72.dp)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        TvPicture(84.dp)
        Spacer(Modifier.width(14.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // In inspection mode, such as a preview, a plain Modifier is used. Otherwise one
            // marquee modifier is applied to both the title and the subtitle; basicMarquee scrolls
            // text only when it is wider than its space. It waits 1500 ms before the first pass
            // and between passes, and repeats without end.
            val titleScroll =
                if (LocalInspectionMode.current) {
                    Modifier
                } else {
                    Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        repeatDelayMillis = 1500,
                        initialDelayMillis = 1500,
                        velocity = 24.dp,
                    )
                }
            // softWrap = false keeps the text on one long line that can overflow, which is what
            // gives the marquee something to scroll.
            AppText(
                title,
                modifier = Modifier.fillMaxWidth().then(titleScroll),
                color = DaldaNoPalette.ink,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                ),
                softWrap = false,
                maxLines = 1,
                translate = false,
            )
            AppText(
                subtitle,
                modifier = Modifier.fillMaxWidth().then(titleScroll),
                color = DaldaNoPalette.muted,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                ),
                softWrap = false,
                maxLines = 1,
                translate = false,
            )
        }
        // A trailing slot takes priority. invoke() returns Unit, which is non-null, so the elvis
        // branch runs only when trailing is null. The chevron is then drawn only for clickable
        // cards; non-clickable cards with no trailing slot show nothing.
        trailing?.invoke()
            ?: if (onClick != null) {
                Icon(
                    Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = DaldaNoPalette.muted,
                )
            } else Unit
    }
}

/**
 * Draws a 36.dp square with 11.dp rounded corners in the given colour, with the glyph centred in
 * dark text.
 */
@Composable
public fun Badge(color: Color, glyph: String) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            glyph,
            color = Color(0xFF14213A),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/** A card box outlined in the line colour, with custom content. */
@Composable
public fun Outline(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) = CardBox(modifier = modifier, border = DaldaNoPalette.line, content = content)
