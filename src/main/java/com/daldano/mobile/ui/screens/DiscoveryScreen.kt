/*
 * Draws the two phone screens of the TV connection flow from a ConnectState: a discovery list
 * built from scan results, where the user picks a device or types an address, and a per-device
 * connection screen showing progress, pairing input and retry actions. Neither screen changes the
 * state itself. Every user action becomes a ConnectEvent passed up through onEvent, and the caller
 * feeds the next state back in. Dialog flags and typed text are held in rememberSaveable, so they
 * survive configuration changes. Private helpers draw the radar graphic and the device cards.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.ConnectMachine
import com.daldano.core.flow.ConnectState
import com.daldano.core.flow.FoundTv
import com.daldano.mobile.TvSummary
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.CompanionButton
import com.daldano.mobile.ui.CompanionCard
import com.daldano.mobile.ui.CompanionColors as C
import com.daldano.mobile.ui.CompanionScreen

/**
 * Lists scan results plus the TV already in use, and offers a manual IP dialog and a help dialog.
 * Both dialogs are driven by local saveable flags, not by the connect state.
 */
@Composable
fun DiscoveryScreen(
    state: ConnectState,
    currentTv: TvSummary?,
    onEvent: (ConnectEvent) -> Unit,
    onNavigate: (Int) -> Unit,
    onBack: () -> Unit = {},
) {
    // Any state other than Scanning yields no scanning object, so found is empty and searching is
    // false. The screen then shows the finished-search text and an idle radar.
    val scanning = state as? ConnectState.Scanning
    val found = scanning?.found.orEmpty()
    val searching = scanning != null && !scanning.done
    var ipDialog by rememberSaveable { mutableStateOf(false) }
    var helpDialog by rememberSaveable { mutableStateOf(false) }
    var ipAddress by rememberSaveable { mutableStateOf("") }
    // Recomputed from ipAddress on every recomposition. It drives the confirm button, the error
    // flag and the submit guard together, so they always agree.
    val validIp = ConnectMachine.isIp(ipAddress)
    // Both the confirm button and the keyboard Go action go through this lambda. Invalid text is
    // silently ignored, and the dialog is closed before the TypedIp event is sent.
    val submitManualIp: () -> Unit = {
        if (validIp) {
            ipDialog = false
            onEvent(ConnectEvent.TypedIp(ipAddress))
        }
    }
    // Counts scan hits other than the current TV, matched by host. For example, 3 found with one
    // matching the current host gives 2, and the header then shows 2 + 1 = 3.
    val connectable = found.count { it.host != currentTv?.host }
    CompanionScreen(
        title = "发现设备",
        subtitle = currentTv?.title,
        selectedTab = 2,
        onNavigate = onNavigate,
        scrollable = false,
    ) {
        Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The beam animates only while a scan is still running.
            DiscoveryRadar(searching)
            Row(Modifier.background(C.raised, CircleShape).padding(horizontal = 12.dp, vertical = 7.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Wifi, null, Modifier.size(16.dp), tint = C.blue)
                AppText("同一局域网", color = C.text, fontSize = 13.sp)
                Box(Modifier.size(5.dp).background(C.green, CircleShape))
            }
            AppText(if (searching) "正在发现电视与投影仪…" else "本轮搜索已完成", color = C.muted, fontSize = 12.sp)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            AppText("可连接设备 (${connectable + if (currentTv == null) 0 else 1})", color = C.secondary, fontSize = 14.sp)
            // Sends StartScan even while a scan is in progress; what happens then is up to the
            // state handler.
            TextButton(onClick = { onEvent(ConnectEvent.StartScan) }) { AppText("重新搜索", fontSize = 13.sp) }
        }
        if (currentTv != null) {
            // Wraps the current TvSummary in a FoundTv so it can share the card layout. Only host,
            // title and model are passed, so every other FoundTv field takes its declared default.
            val currentAsFound = FoundTv(
                host = currentTv.host,
                name = currentTv.title,
                model = currentTv.model,
            )
            // Tapping the current TV opens tab 0 instead of sending Pick, so it is never re-picked
            // from here.
            DeviceDiscoveryCard(currentAsFound, true) { onNavigate(0) }
        }
        // Uses the same host filter as the count above, so the number in the header matches the
        // cards below it.
        found.filter { it.host != currentTv?.host }.forEach { tv ->
            DeviceDiscoveryCard(tv, false) { onEvent(ConnectEvent.Pick(tv)) }
        }
        // The hint card appears only when there is nothing at all to list. Once the current TV or
        // any scan hit exists, it is hidden.
        if (found.isEmpty() && currentTv == null) {
            CompanionCard {
                Icon(Icons.Outlined.Tv, null, Modifier.size(32.dp), tint = C.muted)
                AppText(if (searching) "正在搜索附近设备" else "暂未找到可连接设备", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                AppText("请确认电视已开机、开启网络调试，并与手机连接同一家庭网络。", color = C.secondary, fontSize = 13.sp)
            }
        }
        CompanionButton(
            "手动通过 IP 地址直连",
            { ipDialog = true },
            Modifier.fillMaxWidth().padding(top = 12.dp),
        )
        TextButton(
            onClick = { helpDialog = true },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) {
            AppText("如何找到电视 IP？", fontSize = 13.sp)
        }

        // The typed address lives outside the dialog, so cancelling and reopening keeps the
        // previous text.
        if (ipDialog) {
            AlertDialog(
                onDismissRequest = { ipDialog = false },
                title = { AppText("输入电视 IP 地址") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        AppText("请输入电视网络设置中显示的内网 IPv4 地址：")
                        // Input is limited to digits and dots, at most 15 characters, the length
                        // of a dotted IPv4 address with four three-digit parts. The field turns
                        // red only once the text holds exactly three dots and isIp rejects it. A
                        // partial entry such as "192.168" is therefore not flagged while still
                        // being typed.
                        OutlinedTextField(
                            value = ipAddress,
                            onValueChange = { value ->
                                ipAddress = value.filter { it.isDigit() || it == '.' }.take(15)
                            },
                            singleLine = true,
                            label = { AppText("IP 地址") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal,
                                imeAction = ImeAction.Go,
                            ),
                            isError = ipAddress.count { it == '.' } == 3 && !validIp,
                            keyboardActions = KeyboardActions(onGo = { submitManualIp() }),
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = submitManualIp, enabled = validIp) { AppText("连接") }
                },
                dismissButton = {
                    TextButton(onClick = { ipDialog = false }) { AppText("取消") }
                },
            )
        }
        // Static instructions with a single dismiss button; nothing here sends an event.
        if (helpDialog) {
            AlertDialog(
                onDismissRequest = { helpDialog = false },
                title = { AppText("如何找到电视 IP 地址") },
                text = {
                    AppText(
                        "1. 在电视上打开“设置 → 网络”\n" +
                            "2. 选择当前已连接的 Wi-Fi 或有线网络\n" +
                            "3. 在网络详情中查看 IPv4 地址\n" +
                            "4. 返回输入并确认手机与电视位于同一家庭网络",
                    )
                },
                confirmButton = {
                    TextButton(onClick = { helpDialog = false }) { AppText("我明白了") }
                },
            )
        }
    }
}

/**
 * The beam angle comes from an infinite transition running 0 to 360 degrees every 4000 ms at a
 * linear rate. When not searching, or when rendered in an inspection preview, it is pinned at 38
 * degrees, so previews stay still.
 */
@Composable
private fun DiscoveryRadar(searching: Boolean) {
    val inspectionMode = LocalInspectionMode.current
    val angle = if (searching && !inspectionMode) {
        val transition = rememberInfiniteTransition(label = "radar")
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing)),
            label = "beam",
        ).value
    } else 38f
    Canvas(Modifier.size(192.dp)) {
        // Half the smaller canvas side, which is 96 dp for the 192 dp canvas. All rings, the beam
        // and the blips scale from it.
        val radius = size.minDimension / 2f
        drawCircle(Brush.radialGradient(listOf(C.blue.copy(alpha = 0.12f), Color.Transparent)), radius)
        drawCircle(C.blue.copy(alpha = 0.045f), radius)
        drawCircle(C.blue.copy(alpha = 0.07f), radius * 0.8f)
        drawCircle(Color(0xFF303139), radius * 0.64f)
        drawCircle(Color(0xFF292C34), radius * 0.42f)
        drawCircle(C.blue.copy(alpha = 0.12f), radius * 0.25f)
        drawCircle(C.blue.copy(alpha = 0.45f), radius * 0.16f, style = Stroke(1.5.dp.toPx()))
        // Degrees are converted to radians for cos and sin. Canvas y grows downward, so increasing
        // angles sweep clockwise. At 0 the beam ends 0.43 × radius to the right of center, and at
        // 90 it points straight down.
        val rad = Math.toRadians(angle.toDouble())
        drawLine(
            color = C.blue.copy(alpha = 0.65f),
            start = center,
            end = Offset(center.x + cos(rad).toFloat() * radius * 0.43f, center.y + sin(rad).toFloat() * radius * 0.43f),
            strokeWidth = 1.5.dp.toPx(),
        )
        // Fixed "device" blips around the radar
        drawCircle(C.green, 3.dp.toPx(), Offset(radius * 1.58f, radius * 0.28f))
        // Blip offsets are measured from the canvas top-left, where the center sits at (radius,
        // radius). This one, at (0.3r, 1.65r), lands lower left of center.
        drawCircle(C.blue, 2.5.dp.toPx(), Offset(radius * 0.3f, radius * 1.65f))
        drawCircle(C.secondary.copy(alpha = 0.5f), 2.dp.toPx(), Offset(radius * 0.38f, radius * 0.45f))
    }
}

/**
 * The whole card and its trailing button call the same onClick. The connected flag switches the
 * icon and button colour to green and hides the chevron.
 */
@Composable
private fun DeviceDiscoveryCard(tv: FoundTv, connected: Boolean, onClick: () -> Unit) {
    CompanionCard(modifier = Modifier.clickable(role = Role.Button, onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(46.dp).background(C.raised, RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
                Icon(Icons.Outlined.Tv, null, Modifier.size(27.dp), tint = if (connected) C.green else C.blue)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                AppText(
                    tv.title,
                    color = C.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    translate = false,
                )
                // Branch order decides the subtitle: a host of "demo" wins even for the current
                // TV, then the connected flag, then a known TLS port, then the legacy open flag. A
                // card built from the current TV therefore reads as the current TV unless its host
                // is "demo".
                AppText(
                    when {
                        tv.host == "demo" -> "演示设备 · 无真实电视"
                        connected -> "当前电视"
                        tv.tlsPort != null -> "无线调试"
                        tv.legacyOpen -> "网络调试已开启"
                        else -> "请确认已开启调试"
                    },
                    color = C.muted,
                    fontSize = 11.sp,
                )
            }
            TextButton(
                onClick = onClick,
                colors = ButtonDefaults.textButtonColors(contentColor = if (connected) C.green else C.blue),
            ) {
                AppText(if (connected) "已连接" else "连接", fontSize = 13.sp)
                if (!connected) {
                    Icon(Icons.Outlined.ChevronRight, null, Modifier.size(15.dp))
                }
            }
        }
    }
}

/**
 * Shows one device's progress through connecting, authorising, pairing and failure. It takes the
 * device from whichever state carries one, and with no device it falls back to a generic title.
 */
@Composable
fun ConnectionFlowScreen(
    state: ConnectState,
    onEvent: (ConnectEvent) -> Unit,
    onShareLogs: () -> Unit,
    onNavigate: (Int) -> Unit,
    onBack: () -> Unit = {},
) {
    val tv = when (state) {
        is ConnectState.Connecting -> state.tv
        is ConnectState.PressAllow -> state.tv
        is ConnectState.Pairing -> state.tv
        is ConnectState.Connected -> state.tv
        is ConnectState.TurnOnDebugging -> state.tv
        is ConnectState.Unreachable -> state.tv
        is ConnectState.Denied -> state.tv
        is ConnectState.Failed -> state.tv
        else -> null
    }
    // Keyed on the host, so moving to another device clears the typed code and port. For the same
    // host, they persist across recompositions and pairing attempts.
    var code by rememberSaveable(tv?.host) { mutableStateOf("") }
    var port by rememberSaveable(tv?.host) { mutableStateOf("") }
    // Pairing counts as in progress only while busy. Idle pairing waits for user input and shows
    // no progress bar.
    val connecting = state is ConnectState.Connecting || state is ConnectState.PressAllow || (state is ConnectState.Pairing && state.busy)

    CompanionScreen(
        title = "连接设备",
        subtitle = null,
        selectedTab = 2,
        onNavigate = onNavigate,
        onBack = onBack,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Outlined.Tv, null, Modifier.size(56.dp), tint = C.blue)
            // Only the built-in fallback title is localized, device names are shown as-is
            AppText(tv?.title ?: "连接电视", color = C.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, translate = tv == null)
        }

        CompanionCard {
            // Failed has no case here and falls to the generic unfinished title. Its detail text
            // below is the state's own message instead.
            AppText(
                when (state) {
                    is ConnectState.Connecting -> "正在建立连接"
                    is ConnectState.PressAllow -> "请在电视上确认授权"
                    is ConnectState.Pairing -> "无线调试配对"
                    is ConnectState.Connected -> "已连接电视"
                    is ConnectState.TurnOnDebugging -> "请开启网络调试"
                    is ConnectState.Unreachable -> "暂时无法连接电视"
                    is ConnectState.Denied -> "电视拒绝了连接"
                    else -> "连接未完成"
                },
                color = C.text,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Connected and any state without a case fall to the last branch, the ready-to-use
            // message.
            AppText(
                when (state) {
                    is ConnectState.Connecting -> "请保持手机和电视在同一网络，并留意电视上的调试授权弹窗。"
                    is ConnectState.PressAllow -> "电视显示“允许 USB 调试？”时，先勾选“始终允许这台计算机”，再用电视遥控器选择“允许”。"
                    is ConnectState.Pairing -> "在电视的开发者选项中打开“无线调试 → 使用配对码配对设备”，输入电视显示的六位配对码。"
                    is ConnectState.TurnOnDebugging -> "电视能够响应，但网络调试尚未开启。请在电视“设置 → 系统 → 开发者选项”打开无线调试、网络调试或 ADB over network。选项置灰时，可先将电视 Wi-Fi 连接到手机所在网络，再重试。"
                    is ConnectState.Unreachable -> "请确认电视已开机、地址正确，并与手机处于同一家庭网络。访客网络或路由器隔离可能阻止连接。"
                    is ConnectState.Denied -> "请重新连接，并在电视上选择“允许”。"
                    is ConnectState.Failed -> state.message
                    else -> "可以使用遥控器和应用投递。"
                },
                color = C.secondary,
                fontSize = 14.sp,
            )

            if (connecting) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }

            // Code and port inputs appear only in the Pairing state, and they are locked while a
            // pairing request is busy.
            if (state is ConnectState.Pairing) {
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    enabled = !state.busy,
                    label = { AppText("配对码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // A port field is shown only when the device did not already report a pairing
                // port.
                if (state.tv.pairPort == null) {
                    OutlinedTextField(
                        value = port,
                        onValueChange = { port = it.filter(Char::isDigit).take(5) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        enabled = !state.busy,
                        label = { AppText("配对端口") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                }
                state.error?.let { AppText(it, color = C.error, fontSize = 13.sp) }
                // Prefers the device's reported port and otherwise parses the typed one. The
                // button stays disabled unless the code has 6 digits and the port is in 1..65535.
                // For example, a typed "70000" or an empty field, which parses to null, both keep
                // it disabled.
                val parsedPort = state.tv.pairPort ?: port.toIntOrNull()
                CompanionButton(
                    text = if (state.busy) "配对中…" else "配对并连接",
                    onClick = { onEvent(ConnectEvent.SubmitCode(code, port.toIntOrNull())) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy && code.length == 6 && parsedPort in 1..65535,
                    primary = true,
                )
            }
        }

        // Retry is offered for every error state, and for PressAllow only once that state reports
        // canRetry.
        val showRetry = state is ConnectState.TurnOnDebugging ||
            state is ConnectState.Unreachable || state is ConnectState.Denied ||
            state is ConnectState.Failed || (state is ConnectState.PressAllow && state.canRetry)
        if (showRetry) {
            CompanionButton("重试连接", { onEvent(ConnectEvent.Retry) }, Modifier.fillMaxWidth(), primary = true)
        }
        // Going back to the device list is always available, whatever the state.
        CompanionButton("选择其他设备", { onEvent(ConnectEvent.Back) }, Modifier.fillMaxWidth())
        // The connection report export is offered only after a Failed state.
        if (state is ConnectState.Failed) {
            TextButton(onClick = onShareLogs) { AppText("导出连接报告", fontSize = 13.sp) }
        }
    }
}
