package com.daldano.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** The language the app shows; MainActivity provides it from the view model's state. */
internal val LocalAppLanguage = compositionLocalOf { AppLanguage.ENGLISH }

/** Switches the app's language; MainActivity provides the view model's changeLanguage. */
internal val LocalChangeLanguage = staticCompositionLocalOf<(AppLanguage) -> Unit> { {} }

/** Package name to the path of its icon file on this phone. */
val LocalTvIcons = compositionLocalOf<Map<String, String>> { emptyMap() }

/**
 * The app's text: translated through AppCopy into the current language unless [translate] is
 * false. A [placeholder] text is drawn in the muted tone. [weight] is another name for [fontWeight].
 */
@Composable
fun AppText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    translate: Boolean = true,
    placeholder: Boolean = false,
    fontWeight: FontWeight? = null,
    weight: FontWeight? = null,
) {
    val language = LocalAppLanguage.current
    Text(
        if (translate) AppCopy.translate(text, language) else text,
        modifier = modifier,
        color = if (placeholder) DaldaNoPalette.muted else color,
        fontSize = fontSize,
        fontWeight = fontWeight ?: weight,
        textAlign = textAlign,
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
        style = style,
    )
}

/** A tappable line of text, with an optional leading [icon] and trailing [chevron]. */
@Composable
fun TextLink(
    text: String,
    onClick: () -> Unit,
    color: Color = DaldaNoPalette.blue,
    icon: ImageVector? = null,
    chevron: ImageVector? = null,
    bold: Boolean = false,
    small: Boolean = false,
    centered: Boolean = false,
) {
    Row(
        modifier = Modifier
            .then(if (centered) Modifier.fillMaxWidth() else Modifier)
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = if (small) 36.dp else 44.dp)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = if (centered) Arrangement.Center else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, contentDescription = null, tint = color, modifier = Modifier.size(20.dp).padding(end = 4.dp)) }
        AppText(
            text,
            color = color,
            style = if (small) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.titleMedium,
            fontWeight = if (bold) FontWeight.Bold else null,
        )
        chevron?.let { Icon(it, contentDescription = null, tint = color, modifier = Modifier.size(20.dp)) }
    }
}

/** The same link with the action written as a trailing lambda: `TextLink("Copy") { … }`. */
@Composable
fun TextLink(text: String, onClick: () -> Unit) = TextLink(text, onClick, color = DaldaNoPalette.blue)
