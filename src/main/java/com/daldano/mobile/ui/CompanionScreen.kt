/*
 * Builds the shared dark page frame for the companion screens: a top bar with an optional back
 * button, title and connection chip, a weighted content column, and a four-item bottom tab bar,
 * plus a card and a button drawn in the same palette. CompanionScreen sets light-on-dark system
 * bar icons while it is in composition and restores the earlier setting when it leaves. Navigation
 * is reported only through onNavigate with an index, and tapping the chip sends 2, the same index
 * as the third tab.
 */
package com.daldano.mobile.ui

import android.app.Activity
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Cast
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/**
 * The default tab of -1 matches none of the indices 0 to 3, so no tab is shown as selected and
 * every tab tap reaches onNavigate.
 */
@Composable
internal fun CompanionScreen(
    title: String,
    tvName: String? = null,
    tab: Int = -1,
    onNavigate: (Int) -> Unit,
    scroll: Boolean = true,
    onBack: (() -> Unit)? = null,
    showTitle: Boolean = true,
    subtitle: String? = null,
    selectedTab: Int? = null,
    scrollable: Boolean? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // subtitle, selectedTab and scrollable are other names for tvName, tab and scroll.
    val tvName = tvName ?: subtitle
    // Precedence differs from tvName, where the first name wins: here selectedTab wins whenever it
    // is non-null, so tab = 0 with selectedTab = 3 highlights index 3.
    val tab = selectedTab ?: tab
    // scroll always has a value, so scrollable overrides it only when it is passed; a null
    // scrollable keeps scroll.
    val scroll = scrollable ?: scroll
    val view = LocalView.current
    // Keyed on the view, so the flags are set once per host view and undone when the screen leaves
    // composition or the view changes.
    DisposableEffect(view) {
        val activity = view.context as? Activity
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        // The current values are read before they are overwritten so that onDispose can put them
        // back; without an Activity the controller and both values stay null, and no flag is
        // touched.
        val lightStatus = controller?.isAppearanceLightStatusBars
        val lightNav = controller?.isAppearanceLightNavigationBars
        // False asks for light icons, which stay readable on the dark bars drawn below.
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        onDispose {
            // Each flag is restored only if it was read; a null captured value skips that restore.
            lightStatus?.let { controller?.isAppearanceLightStatusBars = it }
            lightNav?.let { controller?.isAppearanceLightNavigationBars = it }
        }
    }
    // Building the scheme here lets Material components inside content, such as the Button in
    // CompanionButton, pick up the companion colours.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = CompanionColors.blue, onPrimary = Color(0xFF003064),
            background = CompanionColors.background, onBackground = CompanionColors.text,
            surface = CompanionColors.card, onSurface = CompanionColors.text,
            surfaceContainerHigh = CompanionColors.raised
        )
    ) {
        Column(Modifier.fillMaxSize().background(CompanionColors.background).safeDrawingPadding().imePadding()) {
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF101012))
                    .heightIn(min = 56.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (onBack != null) IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = CompanionColors.text) }
                if (showTitle) {
                    // Green means a TV name resolved, including one passed as subtitle; blue means
                    // none did.
                    Box(Modifier.size(8.dp).background(if (tvName != null) CompanionColors.green else CompanionColors.blue, CircleShape))
                    AppText(title, Modifier.padding(start = 8.dp).weight(1f), CompanionColors.text, 19.sp, weight = FontWeight.SemiBold)
                }
                // The chip calls onNavigate(2) even when 2 is already the current tab, unlike the
                // bottom tabs, which skip the current index.
                Row(
                    Modifier.clip(CircleShape).background(CompanionColors.raised)
                        .clickable { onNavigate(2) }.padding(horizontal = 10.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Wifi, null, Modifier.size(17.dp), tint = CompanionColors.green)
                    // Without a title the chip gets more room: its max width grows from 132 to 260
                    // dp and its text from 12 to 14 sp. placeholder is true exactly when the
                    // fallback label is shown.
                    AppText(
                        tvName ?: "局域网", Modifier.widthIn(max = if (showTitle) 132.dp else 260.dp),
                        CompanionColors.secondary, if (showTitle) 12.sp else 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, placeholder = tvName == null
                    )
                }
                // The title's weight is absent in this case, so this spacer takes the remaining
                // width and keeps the chip at the start of the bar.
                if (!showTitle) Spacer(Modifier.weight(1f))
            }
            // With scroll false the column does not scroll, so content must fit the space or
            // scroll by itself.
            val pageModifier = if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier
            // weight(1f) gives the content all the height left between the two bars; the scroll
            // modifier comes before the padding, so the padding scrolls with the content.
            Column(
                Modifier.weight(1f).fillMaxWidth().then(pageModifier)
                    .padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp), content = content
            )
            Row(
                Modifier.fillMaxWidth().background(Color(0xFF101012)).padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top
            ) {
                // Icons pair with the labels below only by position, so both lists must keep the
                // same order and length; a shorter icons list would throw on icons[index].
                val icons = listOf(Icons.Outlined.Tv, GenIcons.Remote, Icons.Outlined.Sensors, Icons.Outlined.Cast)
                // index is both the value passed to onNavigate and the value compared with tab for
                // selection.
                listOf("首页", "遥控器", "发现设备", "应用投送").forEachIndexed { index, item ->
                    Column(
                        Modifier.widthIn(min = 64.dp).heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp))
                            .semantics { selected = index == tab }
                            .clickable(role = Role.Tab) { if (index != tab) onNavigate(index) }
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // This is the same test as the semantics block above, so the colour and
                        // the reported selected state always agree.
                        val active = index == tab
                        val color = if (active) CompanionColors.blue else CompanionColors.secondary
                        Icon(icons[index], null, Modifier.size(23.dp), tint = color)
                        AppText(item, color = color, fontSize = 11.sp, weight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}

/**
 * clip and border use the same 22 dp shape, so the faint outline follows the clipped corners. The
 * caller's modifier is applied before the card's own sizing and styling.
 */
@Composable
internal fun CompanionCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(CompanionColors.card)
            .border(1.dp, Color.White.copy(alpha = .055f), RoundedCornerShape(22.dp))
            .padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content
    )

/**
 * primary switches between a blue fill with dark text and the raised fill with normal text;
 * disabled colours are left to the ButtonDefaults defaults.
 */
@Composable
internal fun CompanionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, primary: Boolean = false) =
    Button(
        onClick, modifier.heightIn(min = 48.dp), enabled, shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) CompanionColors.blue else CompanionColors.raised,
            contentColor = if (primary) Color(0xFF003064) else CompanionColors.text
        )
    ) { AppText(text, fontSize = 14.sp) }
