/*
 * Supplies fixed Chinese UI text as ready-made composable lambdas for a file-sending screen and
 * its type-to-TV dialog. Each value renders AppText, sometimes with an indeterminate progress bar
 * or an icon, styled with CompanionColors. The receiver type of each lambda decides where it can
 * go: RowScope values fit Row-based slots such as Material3 button content, ColumnScope values run
 * inside a Column, and receiver-less ones fit plain slots. No state is held and call order does
 * not matter.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.CompanionColors

/**
 * As object properties, the lambdas are created once and the same instances are passed on every
 * recomposition.
 */
internal object SendFilesScreenTexts {
    /**
     * LinearProgressIndicator is called without a progress value, so it shows the indeterminate
     * animation while reconnecting.
     */
    internal val reconnecting: @Composable ColumnScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
        AppText("正在重新连接电视…", color = CompanionColors.secondary)
    }

    /**
     * The RowScope receiver matches the content lambda of Material3 buttons.
     */
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        AppText("知道了")
    }

    internal val syncLabel: @Composable RowScope.() -> Unit = {
        AppText("同步", fontSize = 12.sp)
    }

    internal val manageAppsLabel: @Composable RowScope.() -> Unit = {
        AppText("应用管理", fontSize = 12.sp)
    }

    /**
     * Same layout as reconnecting, but with smaller 13sp text for the app-list load.
     */
    internal val loadingApps: @Composable ColumnScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
        AppText(
            text = "正在读取电视应用…",
            color = CompanionColors.secondary,
            fontSize = 13.sp,
        )
    }

    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        AppText("重新读取")
    }

    /**
     * Wraps everything in its own Column, so the 22dp padding, 14dp spacing and centring apply
     * whatever the caller's Column uses.
     */
    internal val pickFilesPrompt: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Circle badge: the 36dp icon is centred in a 68dp box, leaving (68 − 36) / 2 = 16dp
            // of tinted background on each side.
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .background(color = CompanionColors.blue.copy(alpha = 0.10f), shape = CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription makes accessibility services skip the icon, and the
                // heading text below carries the prompt.
                Icon(
                    imageVector = Icons.Outlined.Sensors,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = CompanionColors.blue,
                )
            }

            AppText(
                text = "点选文件，投送至电视",
                color = CompanionColors.text,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // TextAlign.Center is needed because this longer line may wrap, and
            // horizontalAlignment centres only the text block, not its lines.
            AppText(
                text = "通过当前局域网连接传输照片、视频和安装包",
                color = CompanionColors.secondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            // Only displays the destination folder name. No path is used or checked here.
            AppText(
                text = "保存到 Downloads › DaldaNo",
                color = CompanionColors.blue,
                fontSize = 12.sp,
            )
        }
    }

    internal val clearHistoryLabel: @Composable RowScope.() -> Unit = {
        AppText("清除记录", fontSize = 12.sp)
    }

    /**
     * The muted color sets the empty-history message apart from real entries.
     */
    internal val noHistory: @Composable ColumnScope.() -> Unit = {
        AppText("暂无传输记录", color = CompanionColors.muted, fontSize = 13.sp)
    }

    /**
     * The next three lambdas take no receiver, so they fit slots that are not tied to a Row
     * or Column.
     */
    internal val typeToTvTitle: @Composable () -> Unit = {
        AppText("输入到电视")
    }

    internal val tvTextLabel: @Composable () -> Unit = {
        AppText("电视当前输入框中的文字")
    }

    internal val selectFieldHint: @Composable () -> Unit = {
        AppText("请先在电视上选中输入框。")
    }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
        AppText("发送")
    }

    internal val cancelTypingLabel: @Composable RowScope.() -> Unit = {
        AppText("取消")
    }

    /**
     * Has the same text as cancelTypingLabel but is a separate value.
     */
    internal val cancelSendLabel: @Composable RowScope.() -> Unit = {
        AppText("取消")
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        AppText("重试")
    }
}
