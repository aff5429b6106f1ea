/*
 * The phone remote: a D-pad or a touchpad, the TV's buttons, a number pad, text typing and a bar
 * of the user's pinned apps. Every key becomes a RemoteKey passed up through onPress; the screen
 * keeps only its own view choices (pad mode, number pad, pin editor) in rememberSaveable.
 */
package com.daldano.mobile.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.automirrored.outlined.Input
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.KeyboardReturn
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.automirrored.outlined.VolumeDown
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

import com.daldano.core.lists.RemoteBar
import com.daldano.core.ops.RemoteKey
import com.daldano.mobile.RemoteApp
import com.daldano.mobile.RemoteState
import com.daldano.mobile.ui.AppCopy
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.CompanionScreen
import com.daldano.mobile.ui.GenIcons
import com.daldano.mobile.ui.LocalAppLanguage
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.screens.RemotePalette as P

/**
 * Tab 1 of the companion screens. Taps, holds and the number pad go straight to [onPress]; typed
 * text goes to [onType]; the pin editor changes the app bar through
 * [onTogglePin] and [onMovePin].
 */
@Composable
fun RemoteScreen(
    state: RemoteState,
    name: String?,
    onPress: (RemoteKey) -> Unit,
    onType: (String) -> Unit,
    onOpenApp: (RemoteApp) -> Unit,
    onDismissNotice: () -> Unit,
    onToHub: () -> Unit,
    onTogglePin: (String) -> Unit,
    onMovePin: (String, Int) -> Unit,
    onNavigate: (Int) -> Unit,
) {
    // The remote keeps the bars' icons light on its dark backdrop; the flags it found come back
    // when it leaves.
    val view = LocalView.current
    // Keyed on the view, so if the hosting view changes the old restore runs and the flags are
    // captured again. The as? cast gives null when the view's context is not itself an Activity;
    // then no flag is touched and the restore holds only nulls.
    DisposableEffect(view) {
        val controller = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        // The current flags must be read before the two lines below overwrite them; read
        // afterwards, the restore would put back false.
        val restore = BarAppearanceRestore(
            controller?.isAppearanceLightStatusBars, controller?.isAppearanceLightNavigationBars, controller,
        )
        controller?.isAppearanceLightStatusBars = false
        controller?.isAppearanceLightNavigationBars = false
        restore
    }
    // rememberSaveable keeps the pad mode, the open number pad, the open pin editor and the unsent
    // text across configuration changes such as rotation.
    var touchpad by rememberSaveable { mutableStateOf(false) }
    var numbers by rememberSaveable { mutableStateOf(false) }
    var editPins by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }
    CompanionScreen(title = "电视遥控", tvName = name, tab = 1, onNavigate = onNavigate, onBack = onToHub) {
        // Reconnecting only adds an orange spinner row; nothing below is disabled while it shows.
        if (state.reconnecting) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Spinner(16.dp, P.Orange)
                AppText("重连中", color = P.Orange, fontSize = 13.sp)
            }
        }
        // The notice stays until onDismissNotice changes state; this screen never clears message
        // itself.
        state.message?.let { message ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(P.RedSoft)
                    .padding(start = 14.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(message, Modifier.weight(1f), P.Ink, 13.sp)
                TextButton(onClick = onDismissNotice, content = remoteOkLabel)
            }
        }
        // Pad mode: the D-pad repeats held directions, the touchpad turns swipes into steps.
        Row(Modifier.clip(CircleShape).background(P.Card).padding(4.dp)) {
            // Each label is paired with the touchpad value it selects, and a chip is lit when that
            // value equals the current mode, so exactly one of the two is highlighted.
            listOf("方向按键" to false, "滑动触控" to true).forEach { (label, pad) ->
                AppText(
                    label,
                    Modifier.clip(CircleShape).background(if (touchpad == pad) P.BlueSoft else P.Card)
                        .clickable { touchpad = pad }.padding(horizontal = 14.dp, vertical = 7.dp),
                    if (touchpad == pad) P.Blue else P.Muted, 13.sp,
                )
            }
        }
        // Only the chosen pad is composed; switching disposes the other and drops its remembered
        // state, such as the D-pad's pressed zone.
        if (touchpad) Touchpad(onPress) else DPad(onPress)
        AppText(
            if (touchpad) "轻滑移动 · 点按确认 · 长按返回" else "方向按键 · 长按连续移动",
            Modifier.align(Alignment.CenterHorizontally), P.Muted, 12.sp,
        )
        AppText("功能面板", color = P.Muted, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            // Each round key sends one RemoteKey per click; power alone is tinted red.
            KeyButton(GenIcons.Back, "返回") { onPress(RemoteKey.BACK) }
            KeyButton(Icons.Outlined.Home, "首页") { onPress(RemoteKey.HOME) }
            KeyButton(Icons.Outlined.Menu, "菜单") { onPress(RemoteKey.MENU) }
            KeyButton(Icons.AutoMirrored.Outlined.Input, "输入与信号源菜单") { onPress(RemoteKey.INPUT) }
            KeyButton(Icons.Outlined.PowerSettingsNew, "电源", P.Red) { onPress(RemoteKey.POWER) }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
            // The two volume keys repeat while held; mute is a plain key and sends once per click.
            HoldKey(Icons.AutoMirrored.Outlined.VolumeDown, "减小音量") { onPress(RemoteKey.VOLUME_DOWN) }
            HoldKey(Icons.AutoMirrored.Outlined.VolumeUp, "增大音量") { onPress(RemoteKey.VOLUME_UP) }
            KeyButton(Icons.AutoMirrored.Outlined.VolumeOff, "静音") { onPress(RemoteKey.MUTE) }
            // The dial-pad key changes only local state and sends nothing to the TV; its label and
            // blue tint show whether the pad is open.
            KeyButton(Icons.Outlined.Dialpad, if (numbers) "收起数字键盘" else "数字键盘", if (numbers) P.Blue else P.Ink) {
                numbers = !numbers
            }
        }
        if (numbers) NumberPad(onPress)
        AppText("文字输入", color = P.Muted, fontSize = 13.sp)
        // Text reaches the TV as one string through onType only from the Send icon and only when
        // non-empty; the field is cleared after each send.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = remoteSearchHint,
            singleLine = true,
            trailingIcon = {
                IconButton(onClick = { if (text.isNotEmpty()) { onType(text); text = "" } }) {
                    Icon(Icons.AutoMirrored.Outlined.Send, described("发送"), tint = P.Blue)
                }
            },
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            AppText("启动应用", color = P.Muted, fontSize = 13.sp)
            // This only opens the dialog; the pin editor changes pins through its callbacks.
            TextButton(onClick = { editPins = true }) { AppText("固定应用", fontSize = 13.sp) }
        }
        // The bar shows the pinned apps first, topped up with others so it never looks empty.
        val byPkg = state.apps.associateBy { it.pkg }
        // Packages from RemoteBar.bar are turned back into apps through byPkg: mapNotNull drops
        // any package with no entry in state.apps, and associateBy keeps the last app when two
        // share a pkg.
        val bar = RemoteBar.bar(state.apps.map { it.pkg }, state.pinned).mapNotNull { byPkg[it] }
        // While loading, a spinner takes the app row's place.
        if (state.loading) Spinner() else AppRow(bar, onOpenApp)
    }
    // Dismissing and OK both only close the dialog; each star or arrow tap has already gone to the
    // caller through onTogglePin or onMovePin.
    if (editPins) {
        AlertDialog(
            onDismissRequest = { editPins = false },
            title = { AppText("遥控器上的应用") },
            text = { PinEditor(state, onTogglePin, onMovePin) },
            confirmButton = { TextButton(onClick = { editPins = false }, content = remoteOkLabel) },
        )
    }
}

/** A round D-pad: a press is hit-tested into a [Zone], held directions repeat. */
@Composable
private fun DPad(onPress: (RemoteKey) -> Unit) {
    // send holds the latest onPress, so the handler, built once, calls the current callback after
    // recomposition.
    val on = rememberUpdatedState(true)
    val send = rememberUpdatedState(onPress)
    // The zone under the finger, or null when none; the handler writes it and the content reads it
    // as pressed to light that arrow or the centre.
    val down = remember { mutableStateOf<Zone?>(null) }
    // Built once with the state holders and given to pointerInput(Unit), so recomposition does not
    // restart the gesture loop.
    val handler = remember { DPadPointerHandler(on, down, send) }
    // Resolved here during composition because the semantics block below is not a composable
    // scope.
    val label = described("方向按键")
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 28.dp).aspectRatio(1f).clip(CircleShape)
            .background(P.Card).semantics { contentDescription = label }
            .pointerInput(Unit, handler),
    ) {
        // Reading down.value here makes each change of the pressed zone recompose the tints below.
        val pressed = down.value
        @Composable
        fun Arrow(zone: Zone, icon: ImageVector, align: Alignment) = Icon(
            icon, null, Modifier.align(align).padding(18.dp).size(36.dp),
            tint = if (pressed == zone) P.Blue else P.Ink,
        )
        // Each arrow sits at its own edge of the square pad, 18dp in from the rim.
        Arrow(Zone.UP, Icons.Outlined.KeyboardArrowUp, Alignment.TopCenter)
        Arrow(Zone.DOWN, Icons.Outlined.KeyboardArrowDown, Alignment.BottomCenter)
        Arrow(Zone.LEFT, Icons.AutoMirrored.Outlined.KeyboardArrowLeft, Alignment.CenterStart)
        Arrow(Zone.RIGHT, Icons.AutoMirrored.Outlined.KeyboardArrowRight, Alignment.CenterEnd)
        // The centre circle matches zoneAt's OK radius (38% of the pad's).
        Box(
            Modifier.align(Alignment.Center).fillMaxSize(0.38f).clip(CircleShape)
                .background(if (pressed == Zone.OK) P.Blue else P.BlueSoft),
            contentAlignment = Alignment.Center,
        ) {
            // On the blue pressed fill the label switches to the backdrop colour; otherwise it is
            // ink on pale blue.
            AppText("确认", color = if (pressed == Zone.OK) P.Backdrop else P.Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A swipe area: each 40dp of travel is one step, a tap is OK and a long press is Back. */
@Composable
private fun Touchpad(onPress: (RemoteKey) -> Unit) {
    // Delegated with by, so each read inside the gesture lambdas gets the newest onPress.
    val send by rememberUpdatedState(onPress)
    // One step in pixels for this density, e.g. 40dp at density 3 is 120px.
    val step = with(LocalDensity.current) { 40.dp.toPx() }
    // Keyed on step, so a density change builds new math, which also restarts the drag
    // pointerInput keyed on math.
    val math = remember(step) { TouchpadMath(step) }
    val label = described("滑动触控")
    Box(
        Modifier.fillMaxWidth().aspectRatio(1.2f).clip(RoundedCornerShape(24.dp)).background(P.Card)
            .semantics { contentDescription = label }
            .pointerInput(math) {
                // A new drag first resets the math's carried travel; each drag delta may then
                // yield zero or more keys, sent in the order returned, and the change is consumed.
                detectDragGestures(onDragStart = { math.reset() }) { change, drag ->
                    change.consume()
                    math.drag(drag.x, drag.y).forEach { send(it) }
                }
            }
            .pointerInput(Unit) {
                // Taps and long presses have their own pointerInput: a tap sends OK, a long press
                // BACK.
                detectTapGestures(onTap = { send(RemoteKey.OK) }, onLongPress = { send(RemoteKey.BACK) })
            },
    )
}

/** Digits 0-9, Delete and Enter, each a key of its own. */
@Composable
private fun NumberPad(onPress: (RemoteKey) -> Unit) {
    // Four rows of three; the last row puts Delete and Enter around 0, as a phone keypad does.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(
            listOf(RemoteKey.NUM_1, RemoteKey.NUM_2, RemoteKey.NUM_3),
            listOf(RemoteKey.NUM_4, RemoteKey.NUM_5, RemoteKey.NUM_6),
            listOf(RemoteKey.NUM_7, RemoteKey.NUM_8, RemoteKey.NUM_9),
            listOf(RemoteKey.DEL, RemoteKey.NUM_0, RemoteKey.ENTER),
        ).forEach { row ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                // weight(1f) makes the three keys of a row equal in width.
                row.forEach { key -> PadKey(key, Modifier.weight(1f)) { onPress(key) } }
            }
        }
    }
}

/**
 * Delete and Enter get icons; every other key shows the last character of its enum name, e.g.
 * NUM_7 shows "7", which suits only the NUM_ keys NumberPad passes in.
 */
@Composable
private fun PadKey(key: RemoteKey, modifier: Modifier, onClick: () -> Unit) =
    Box(modifier.height(48.dp).clip(RoundedCornerShape(14.dp)).background(P.Card).clickable(onClick = onClick), Alignment.Center) {
        when (key) {
            RemoteKey.DEL -> Icon(Icons.AutoMirrored.Outlined.Backspace, described("删除"), tint = P.Ink)
            RemoteKey.ENTER -> Icon(Icons.AutoMirrored.Outlined.KeyboardReturn, described("回车"), tint = P.Ink)
            else -> AppText(key.name.takeLast(1), color = P.Ink, fontSize = 20.sp, translate = false)
        }
    }

/** One round TV button. */
@Composable
private fun KeyButton(icon: ImageVector, label: String, tint: Color = P.Ink, onClick: () -> Unit) =
    Box(Modifier.size(56.dp).clip(CircleShape).background(P.Card).clickable(onClick = onClick), Alignment.Center) {
        Icon(icon, described(label), Modifier.size(24.dp), tint = tint)
    }

/** A TV button that repeats while held, lit while down. */
@Composable
private fun HoldKey(icon: ImageVector, label: String, onTick: () -> Unit) {
    // Same pattern as DPad: tick keeps the latest onTick for the handler built once, and held,
    // which the handler sets, drives the background and icon tint.
    val on = rememberUpdatedState(true)
    val tick = rememberUpdatedState(onTick)
    val held = remember { mutableStateOf(false) }
    val handler = remember { HoldKeyPressHandler(on, held, tick) }
    Box(
        Modifier.size(56.dp).clip(CircleShape).background(if (held.value) P.BlueSoft else P.Card)
            .pointerInput(Unit) { detectTapGestures(onPress = { offset -> with(handler) { invoke(offset) } }) },
        Alignment.Center,
    ) {
        Icon(icon, described(label), Modifier.size(24.dp), tint = if (held.value) P.Blue else P.Ink)
    }
}

/** A scrolling row of app tiles; a tap opens the app on the TV. Shared with SendFilesScreen. */
@Composable
internal fun AppRow(apps: List<RemoteApp>, onOpenApp: (RemoteApp) -> Unit) =
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(12.dp)) {
        // Tiles are a fixed 72dp wide in a horizontal scroll, so any number of apps fits; labels
        // are shown untranslated on one ellipsized line.
        apps.forEach { app ->
            Column(
                Modifier.width(72.dp).clip(RoundedCornerShape(14.dp)).clickable { onOpenApp(app) }.padding(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                AppIcon(app.pkg, app.label, 52.dp)
                AppText(app.label, color = P.Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, translate = false)
            }
        }
    }

/** Every app in the bar's order: the star pins or unpins it, the arrows move a pin. */
@Composable
private fun PinEditor(state: RemoteState, onToggle: (String) -> Unit, onMove: (String, Int) -> Unit) {
    // The index in pinned decides each row's star and arrows, while RemoteBar.order below decides
    // the row sequence.
    val installed = state.apps.map { it.pkg }
    val pinned = RemoteBar.pinned(installed, state.pinned)
    val byPkg = state.apps.associateBy { it.pkg }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        AppText("点击星星将应用固定到遥控器应用栏，再用箭头调整顺序。", color = P.Muted, fontSize = 12.sp)
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            // mapNotNull drops any package that has no app in state.apps.
            RemoteBar.order(installed, state.pinned).mapNotNull { byPkg[it] }.forEach { app ->
                val index = pinned.indexOf(app.pkg)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onToggle(app.pkg) }) {
                        Icon(
                            if (index >= 0) Icons.Filled.Star else Icons.Outlined.StarOutline,
                            described(if (index >= 0) "已固定应用" else "固定应用"), tint = if (index >= 0) P.Orange else P.Muted,
                        )
                    }
                    AppText(app.label, Modifier.weight(1f), P.Ink, 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, translate = false)
                    // Arrows show only for pinned apps and move a pin by one place; with three
                    // pins, index 0 has up disabled and index 2 down disabled, so onMove is not
                    // asked to go past either end.
                    if (index >= 0) {
                        IconButton(onClick = { onMove(app.pkg, -1) }, enabled = index > 0) { Icon(Icons.Outlined.KeyboardArrowUp, described("上")) }
                        IconButton(onClick = { onMove(app.pkg, 1) }, enabled = index < pinned.size - 1) { Icon(Icons.Outlined.KeyboardArrowDown, described("下")) }
                    }
                }
            }
        }
    }
}

/** A content description in the app's language, the way AppText shows its texts. */
@Composable
internal fun described(text: String): String = AppCopy.translate(text, LocalAppLanguage.current)
