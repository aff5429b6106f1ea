/*
 * "My TV", the home tab after connecting: the TV's card, a live picture of its screen, and a tile
 * for each tool. Every tile only calls its callback; the caller opens the step.
 */
package com.daldano.mobile.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.daldano.mobile.TvSummary
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.CompanionScreen
import com.daldano.mobile.ui.GenIcons
import com.daldano.mobile.ui.screens.HomePalette as H

/**
 * Tab 0 of the companion screens. Its bottom tabs go to the remote (1), the device list
 * ([onGoDevices], 2) and apps & files ([onGoAppsAndFiles], 3). [isFireTv] is true for a Fire TV,
 * whose home screen DaldaNo does not change, so the home-screen tile is left out.
 */
@Composable
fun HubScreen(
    tv: TvSummary?,
    tidiedCount: Int,
    isFireTv: Boolean,
    onTidy: () -> Unit,
    onRemote: () -> Unit,
    onFiles: () -> Unit,
    onSetHome: () -> Unit,
    onRescue: () -> Unit,
    onGoDevices: () -> Unit,
    onCheckup: () -> Unit,
    onClearSpace: () -> Unit,
    onBlockAds: () -> Unit,
    onManageApps: () -> Unit,
    onDesktop: () -> Unit,
    onGoAppsAndFiles: () -> Unit,
    onOpenSettings: () -> Unit,
    screen: Bitmap?,
    onRefreshScreen: () -> Unit,
) {
    // One picture of the TV's screen as the hub opens; a tap on it takes a new one.
    LaunchedEffect(Unit) { onRefreshScreen() }
    // Tab 0 is this screen, so onNavigate maps only tabs 1 to 3 onto callbacks; a tap on tab 0 or
    // any other index matches no branch of the when and does nothing.
    CompanionScreen(
        title = "我的电视",
        tvName = tv?.title,
        tab = 0,
        onNavigate = { tab ->
            when (tab) {
                1 -> onRemote()
                2 -> onGoDevices()
                3 -> onGoAppsAndFiles()
            }
        },
    ) {
        // The identity card: whether tv is null decides both what the text column shows and the
        // wording of the button under the row.
        HubCard {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(44.dp).background(H.Blue.copy(alpha = 0.12f), CircleShape), Alignment.Center) {
                    Icon(Icons.Outlined.Tv, null, Modifier.size(24.dp), tint = H.Blue)
                }
                // weight(1f) gives the text column the width left after the 44dp badge and the
                // settings button, so a long name is ellipsized on one line instead of pushing the
                // button out of the row.
                Column(Modifier.weight(1f)) {
                    if (tv != null) {
                        // translate = false shows the title as the TV reports it instead of
                        // passing it through AppText's translation; the model line below does the
                        // same.
                        AppText(tv.title, color = H.Text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, translate = false)
                        // Model and release are joined into one line, e.g. model "X1" and release
                        // "11" give "X1 · Android 11".
                        AppText("${tv.model} · Android ${tv.release}", color = H.Muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, translate = false)
                    } else {
                        AppText("已连接，但未能读取电视信息，请重试连接。", color = H.Secondary, fontSize = 13.sp)
                    }
                }
                // The settings button is the only icon on this card that carries a content
                // description.
                IconButton(onClick = onOpenSettings, content = hubSettingsIcon)
            }
            // Both labels call onGoDevices, the same target as bottom tab 2; only the wording
            // changes with whether a TV summary exists.
            TextButton(onClick = onGoDevices) { AppText(if (tv != null) "切换设备" else "选择电视", fontSize = 13.sp) }
        }
        HubCard {
            AppText("当前电视画面", color = H.Secondary, fontSize = 13.sp)
            // A fixed 16:9 frame keeps the card's height the same with or without a picture, and
            // the whole frame is the tap target for onRefreshScreen, so a tap works even on the
            // placeholder.
            Box(
                Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(14.dp))
                    .background(H.Background).clickable(onClick = onRefreshScreen),
                Alignment.Center,
            ) {
                if (screen != null) {
                    // ContentScale.Fit keeps the whole picture visible and leaves bands of the
                    // background colour when the bitmap is not 16:9; the description goes through
                    // described, so it is read in the app's language.
                    Image(screen.asImageBitmap(), described("当前电视画面"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                } else {
                    Icon(Icons.Outlined.Tv, null, Modifier.size(40.dp), tint = H.Muted)
                }
            }
        }
        // Three tiles with weight(1f) each split the row's width equally after the two 10dp gaps.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
            QuickTile(GenIcons.Remote, "遥控器", onRemote, Modifier.weight(1f))
            QuickTile(GenIcons.Send, "文件快传", onFiles, Modifier.weight(1f))
            QuickTile(GenIcons.Apps, "应用管理", onManageApps, Modifier.weight(1f))
        }
        HubCard {
            // The subtitle counts disabled apps once there are any, e.g. tidiedCount 3 gives "已停用
            // 3 项"; zero or a negative count shows the prompt instead.
            HubTile(GenIcons.Clean, "应用精简", if (tidiedCount > 0) "已停用 $tidiedCount 项" else "选择需要停用的应用", onTidy)
            // Left out for Fire TV, so this card holds two tiles there and three elsewhere; its
            // null subtitle makes the tile a single line.
            if (!isFireTv) HubTile(GenIcons.Home, "电视桌面", null, onSetHome)
            HubTile(GenIcons.Home, "桌面整理", "排序、改名与外观", onDesktop)
        }
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            AppText("系统维护与优化", color = H.Text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            AppText("按需检测", color = H.Muted, fontSize = 12.sp)
        }
        HubCard {
            HubTile(GenIcons.Storage, "空间深度清理", "查看存储与缓存", onClearSpace)
            HubTile(GenIcons.Shield, "广告过滤", "查看电视 DNS 配置", onBlockAds)
            HubTile(GenIcons.Check, "电视诊断", "检查应用停用状态与桌面设置", onCheckup)
            HubTile(GenIcons.Restore, "配置还原", "撤销应用清理与桌面改动", onRescue)
        }
    }
}

/**
 * Clip comes before background so the fill takes the 22dp corners, the border reuses that shape,
 * and padding comes last so content sits 16dp inside the border, 12dp apart.
 */
@Composable
private fun HubCard(content: @Composable () -> Unit) =
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(H.Card)
            .border(1.dp, H.Border, RoundedCornerShape(22.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }

/** One tool: icon, name, an optional line below, and a chevron. */
@Composable
private fun HubTile(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) =
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = H.Blue)
        // weight(1f) lets the text column take the space between icon and chevron, which keeps the
        // chevron at the row's end.
        Column(Modifier.weight(1f)) {
            AppText(title, color = H.Text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (subtitle != null) AppText(subtitle, color = H.Muted, fontSize = 12.sp)
        }
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), tint = H.Muted)
    }

/**
 * The caller's modifier comes first so its weight sets the tile's width; clip precedes clickable
 * so the press ripple stays inside the 18dp rounded shape, and the padding lies inside the click
 * area.
 */
@Composable
private fun QuickTile(icon: ImageVector, label: String, onClick: () -> Unit, modifier: Modifier) =
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(H.Card).border(1.dp, H.Border, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(26.dp), tint = H.Blue)
        AppText(label, color = H.Text, fontSize = 13.sp)
    }
