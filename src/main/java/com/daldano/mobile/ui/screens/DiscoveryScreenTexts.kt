/*
 * Holds the fixed Chinese labels, titles and help text for the device-discovery screen as
 * composable lambdas, so the screen can pass them straight into slots instead of building new
 * lambdas inline. Values typed RowScope.() -> Unit fit row-based slots such as Material3 button
 * content, while plain () -> Unit values fit title, label and body slots. Each value draws only
 * literal text, icons and fixed sizes, and reads no state.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.CompanionColors

// Shared, capture-free composable content used by DiscoveryScreen.
object DiscoveryScreenTexts {

    /**
     * The icon's content description is null because the "re-detect" text beside it already names
     * the action for screen readers.
     */
    internal val rescanLabel: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(4.dp))
        AppText(text = "重新检测", fontSize = 12.sp)
    }

    /**
     * Icon and text share CompanionColors.secondary so the pair reads as one link.
     */
    internal val troubleshootLink: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.HelpOutline, contentDescription = null, modifier = Modifier.size(16.dp), tint = CompanionColors.secondary)
        Spacer(modifier = Modifier.width(6.dp))
        AppText(text = "未找到设备？查看排查指引", color = CompanionColors.secondary, fontSize = 13.sp)
    }

    internal val manualIpTitle: @Composable () -> Unit = {
        AppText(text = "指定 IP 地址连接")
    }

    internal val tvIpLabel: @Composable () -> Unit = {
        AppText(text = "电视 IP 地址")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        AppText(text = "取消")
    }

    internal val connectNowLabel: @Composable RowScope.() -> Unit = {
        AppText(text = "立即连接")
    }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        AppText(text = "知道了")
    }

    /**
     * The four numbered steps sit in one string, with blank lines made by double newlines. The
     * 20-second search limit is only stated here; nothing in this object sets it.
     */
    internal val troubleshootSteps: @Composable () -> Unit = {
        AppText(text = "1. 手机和电视连接同一路由器，避免访客网络。\n\n2. 在电视开发者选项中开启 USB／网络调试；新系统可使用无线调试配对。\n\n3. 电视开启调试后点击重新检测，搜索最长约 20 秒。\n\n4. 路由器隔离或广播受限时，可手动输入电视 IP，并在电视确认授权。")
    }

    internal val troubleshootTitle: @Composable () -> Unit = {
        AppText(text = "设备发现排查")
    }

    internal val pairingCodeLabel: @Composable () -> Unit = {
        AppText(text = "六位配对码")
    }

    internal val pairingPortLabel: @Composable () -> Unit = {
        AppText(text = "配对端口")
    }

    internal val exportLogLabel: @Composable RowScope.() -> Unit = {
        AppText(text = "导出诊断日志")
    }
}
