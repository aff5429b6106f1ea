package com.daldano.mobile.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.daldano.mobile.data.DaldaNoFeedback
import com.daldano.mobile.data.FeedbackKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** How the mascot looks: standing, worried, cheering, happy or searching. */
enum class Mood { STAND, WORRIED, CHEER, HAPPY, SEARCH }

/** Colours of the companion screens (hub, remote, files, discovery). */
object CompanionColors {
    val background = DaldaNoPalette.backdrop
    val card = DaldaNoPalette.card
    val raised = Color(0xFF2C2C30)
    val text = DaldaNoPalette.ink
    val secondary = Color(0xFFC6C6CB)
    val muted = Color(0xFF9296A1)
    val blue = DaldaNoPalette.blue
    val green = DaldaNoPalette.green
    val error = Color(0xFFFFB4AB)
}

/** What the feedback sheet opens with: its kind, the page it came from and a starting text. */
data class FeedbackRequest(val kind: FeedbackKind, val page: String, val prefill: String = "")

/**
 * Reads the picked image on the IO dispatcher and shrinks it for sending; an unreadable image
 * hands back null.
 */
suspend fun pickScreenshot(ctx: Context, uri: Uri, onPicked: (ByteArray?) -> Unit) {
    val bytes = withContext(Dispatchers.IO) {
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            ?.let { DaldaNoFeedback.shrinkScreenshot(it) }
    }
    onPicked(bytes)
}

/**
 * The full-width main button. [label] is another name for [text]; [container] and
 * [containerColor] for [color]; [content] and [fg] for [contentColor]; [icon] and [leadingIcon]
 * for [leading].
 */
@Composable
fun BigButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = DaldaNoPalette.blue,
    contentColor: Color? = null,
    enabled: Boolean = true,
    label: String? = null,
    container: Color? = null,
    containerColor: Color? = null,
    content: Color? = null,
    fg: Color? = null,
    icon: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
) {
    val fill = container ?: containerColor ?: color
    // Light fills get the dark ink, dark fills the light one.
    val ink = content ?: fg ?: contentColor ?: if (fill.luminance() > 0.4f) Color(0xFF14213A) else DaldaNoPalette.ink
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = fill,
            contentColor = ink,
            disabledContainerColor = DaldaNoPalette.grey,
            disabledContentColor = DaldaNoPalette.muted,
        ),
    ) {
        (leading ?: icon ?: leadingIcon)?.let {
            it()
            Spacer(Modifier.width(8.dp))
        }
        AppText(label ?: text, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * A note box, amber by default. [bg] and [tone] are other names for [background]; [fg] and
 * [foreground] for [color]; [border] draws an outline.
 */
@Composable
fun Note(
    text: String,
    background: Color = DaldaNoPalette.amber,
    color: Color = DaldaNoPalette.amberInk,
    bg: Color? = null,
    fg: Color? = null,
    tone: Color? = null,
    foreground: Color? = null,
    border: Color? = null,
) {
    val shape = RoundedCornerShape(18.dp)
    AppText(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg ?: tone ?: background)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = fg ?: foreground ?: color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A rounded card. [background], [bg] and [tint] are other names for [color]. */
@Composable
fun CardBox(
    modifier: Modifier = Modifier,
    color: Color = DaldaNoPalette.card,
    border: Color? = null,
    background: Color? = null,
    bg: Color? = null,
    tint: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background ?: bg ?: tint ?: color)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A small turning wheel for work in progress. */
@Composable
fun Spinner(size: Dp = 24.dp, color: Color = DaldaNoPalette.blue) {
    CircularProgressIndicator(modifier = Modifier.size(size), color = color, strokeWidth = 3.dp)
}

/** A green banner saying that something went well. */
@Composable
fun SafetyBanner(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(DaldaNoPalette.greenSoft)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.CheckCircle, contentDescription = null, tint = DaldaNoPalette.greenInk, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(10.dp))
        AppText(text, color = DaldaNoPalette.greenInk, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * An app's icon from the file LocalTvIcons names for [pkg]; without one, the label's first letter
 * on a tile. [packageName] is another name for [pkg].
 */
@Composable
fun AppIcon(pkg: String = "", label: String, size: Dp, packageName: String? = null) {
    val id = packageName ?: pkg
    val path = LocalTvIcons.current[id]
    val bitmap = remember(path) { path?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() } }
    val shape = RoundedCornerShape(size * 0.25f)
    if (bitmap != null) {
        Image(
            bitmap.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(shape),
        )
    } else {
        Box(
            modifier = Modifier.size(size).clip(shape).background(DaldaNoPalette.blueSoft),
            contentAlignment = Alignment.Center,
        ) {
            AppText(
                label.trim().take(1).uppercase().ifEmpty { "?" },
                color = DaldaNoPalette.blue,
                style = MaterialTheme.typography.titleMedium,
                translate = false,
            )
        }
    }
}

/** A check mark in a filled circle. */
@Composable
fun Check(color: Color, size: Dp) {
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(color),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Rounded.Check, contentDescription = null, tint = DaldaNoPalette.backdrop, modifier = Modifier.size(size * 0.7f))
    }
}

/** A tick box that only shows [checked]; the row around it takes the tap. */
@Composable
fun TickBox(checked: Boolean) {
    val shape = RoundedCornerShape(7.dp)
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(shape)
            .background(if (checked) DaldaNoPalette.blue else Color.Transparent)
            .border(2.dp, if (checked) DaldaNoPalette.blue else DaldaNoPalette.muted, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Icon(Icons.Rounded.Check, contentDescription = null, tint = Color(0xFF14213A), modifier = Modifier.size(20.dp))
    }
}

/** One choice in a sheet: an icon tile, a title and an optional note. */
@Composable
fun ChoiceButton(
    text: String,
    icon: ImageVector,
    color: Color,
    tint: Color = color,
    note: String? = null,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(DaldaNoPalette.backdrop)
            .border(1.dp, DaldaNoPalette.line, RoundedCornerShape(18.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 64.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, color, 40.dp, tint)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            AppText(text, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
            note?.let { AppText(it, color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}

/** A card of numbered steps. */
@Composable
fun ListCard(items: List<String>) {
    CardBox {
        items.forEachIndexed { index, item -> NumberedStep(index + 1, item) }
    }
}

/** A thin bar filled to [progress] (0 to 1). */
@Composable
fun ProgressBar(progress: Float, color: Color) {
    LinearProgressIndicator(
        progress = { progress.coerceIn(0f, 1f) },
        modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
        color = color,
        trackColor = DaldaNoPalette.grey,
    )
}

/** A block of an info sheet: a small label, a heading and the text. */
@Composable
fun InfoSheetBlock(title: String, heading: String, body: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (title != heading) AppText(title, color = DaldaNoPalette.muted, style = MaterialTheme.typography.labelMedium)
        AppText(heading, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
        Body(body, color = DaldaNoPalette.ink)
    }
}
