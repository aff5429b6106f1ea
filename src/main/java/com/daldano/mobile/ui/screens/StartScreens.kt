/*
 * Draws the app's start screens with Jetpack Compose: the home screen with saved TVs, an update
 * banner and a TV-type picker, a dead-end screen for TVs the phone can't set up, and a checklist
 * for preparing the TV. All navigation leaves through caller-supplied callbacks. App-wide actions
 * such as settings, downloading an update and opening a link come from LocalAppActions. Each
 * screen's own UI state, such as an open sheet or dialog, lives in remembered flags. savedSubtitle
 * turns a saved TV's model, host and last-use time into the one-line caption under each saved-TV
 * card.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.HelpOutline
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SettingsInputHdmi
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.daldano.core.flow.Mode
import com.daldano.core.flow.TvKind
import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.data.UpdateInfo
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.ChipRow
import com.daldano.mobile.ui.ChoiceButton
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.HeroMascot
import com.daldano.mobile.ui.InfoSheet
import com.daldano.mobile.ui.LocalAppActions
import com.daldano.mobile.ui.MoreInfo
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.NumberedStep
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar
import com.daldano.mobile.ui.TvCard
import com.daldano.mobile.ui.AppText

/**
 * Home screen: saved TVs, connecting a new TV and the update banner.
 */
@Composable
fun WelcomeScreen(
    onChoose: (TvKind) -> Unit,
    onRestore: () -> Unit,
    update: UpdateInfo? = null,
    onDismissUpdate: () -> Unit = {},
    savedTvs: List<KnownTv> = emptyList(),
    onSavedTv: (KnownTv) -> Unit = {},
    onRescue: (KnownTv) -> Unit = {},
    online: Set<String> = emptySet(),
    onConnect: () -> Unit = { onChoose(TvKind.ANDROID_TV) },
) {
    // The open flag for the TV-type sheet. It uses rememberSaveable, so an open sheet is restored
    // after activity recreation.
    var sheet by rememberSaveable { mutableStateOf(false) }

    // A local composable that captures sheet and the screen's callbacks. It is called in exactly
    // one place per state: under the saved-TV list when TVs exist, otherwise after the intro text.
    @Composable
    fun ConnectBlock() {
        // The label changes when at least one TV is saved, since the button then adds another TV.
        BigButton(
            if (savedTvs.isNotEmpty()) "连接其他电视" else "连接电视",
            onClick = onConnect,
            color = DaldaNoPalette.blue,
            leading = { Icon(Icons.Rounded.Tv, null) },
        )
        // Opens the sheet instead of navigating, so users with other TV types can pick their kind.
        TextLink(
            "Fire TV, Samsung, LG or not sure?",
            { sheet = true },
            color = DaldaNoPalette.muted,
            centered = true,
        )
        // Each choice clears the flag before calling onChoose. Otherwise the saved flag would
        // still be true and would reopen the sheet if this screen is shown again.
        if (sheet) {
            InfoSheet("Which kind of TV?", { sheet = false }) {
                ChoiceButton("Android TV / Google TV", Icons.Rounded.Tv, DaldaNoPalette.blue) {
                    sheet = false; onChoose(TvKind.ANDROID_TV)
                }
                // Fire TV is the only choice with a note, because that path only offers clean-up.
                ChoiceButton(
                    "Amazon Fire TV", Icons.Rounded.SettingsInputHdmi, DaldaNoPalette.orange,
                    note = "Clean-up only",
                ) { sheet = false; onChoose(TvKind.FIRE_TV) }
                ChoiceButton("Samsung or LG", Icons.Rounded.DesktopWindows, DaldaNoPalette.purple) {
                    sheet = false; onChoose(TvKind.SAMSUNG_LG)
                }
                // Uses the grey palette colour with ink text instead of a brand colour, so the
                // uncertain option stands apart.
                ChoiceButton("Not sure", Icons.AutoMirrored.Rounded.HelpOutline, DaldaNoPalette.grey, DaldaNoPalette.ink) {
                    sheet = false; onChoose(TvKind.NOT_SURE)
                }
            }
        }
    }

    // The header holds the restore link and the settings button, pushed to the right edge.
    ScreenFrame(
        header = {
            val actions = LocalAppActions.current
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top,
            ) {
                // The weighted spacer takes all free width, so the Row with restore and settings
                // sits at the right edge.
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextLink("恢复电视", onRestore, icon = Icons.Rounded.Restore)
                    // The settings action is read from LocalAppActions, not passed as a parameter.
                    IconButton(actions.settings) {
                        Icon(Icons.Rounded.Settings, contentDescription = "Settings")
                    }
                }
            }
        },
    ) {
        // The banner appears only while the caller supplies an update. "Not now" calls
        // onDismissUpdate, and the caller is expected to clear update after that.
        if (update != null) {
            UpdateBanner(update, onDismissUpdate)
        }
        // With saved TVs the screen shows the device list. With none it shows the mascot intro.
        if (savedTvs.isNotEmpty()) {
            AppText("我的设备", color = DaldaNoPalette.ink, style = MaterialTheme.typography.headlineLarge)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only the first five saved TVs get cards. The rescue dialog below still lists
                // every saved TV.
                savedTvs.take(5).forEach { tv ->
                    TvCard(
                        title = tv.title,
                        subtitle = savedSubtitle(tv),
                        onClick = { onSavedTv(tv) },
                        trailing = {
                            val on = tv.host in online
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // A 10 dp status dot: green when the TV's host is in online,
                                // otherwise faded grey at 40% alpha.
                                Box(
                                    Modifier
                                        .size(10.dp)
                                        .background(
                                            if (on) DaldaNoPalette.green else DaldaNoPalette.muted.copy(alpha = .4f),
                                            CircleShape,
                                        )
                                        .semantics {
                                            // Screen readers get the network status as text,
                                            // because the dot carries it only by colour.
                                            contentDescription =
                                                if (on) "On the network" else "Not found on the network"
                                        },
                                )
                                Spacer(Modifier.width(8.dp))
                                Icon(Icons.Rounded.ChevronRight, null, Modifier.size(28.dp), DaldaNoPalette.muted)
                            }
                        },
                    )
                }
            }
            // The connect button for adding another TV sits under the saved list in this branch.
            ConnectBlock()
            // One saved TV is rescued directly; several need the picker.
            var rescuePick by remember { mutableStateOf(false) }
            TextLink(
                "TV stuck after a change?",
                onClick = {
                    if (savedTvs.size == 1) onRescue(savedTvs[0]) else rescuePick = true
                },
                color = DaldaNoPalette.muted,
            )
            // Unlike sheet, rescuePick uses plain remember, so an open picker is not restored
            // after activity recreation.
            if (rescuePick) {
                AlertDialog(
                    onDismissRequest = { rescuePick = false },
                    title = { AppText("Fix a TV's Wi-Fi setting") },
                    text = {
                        Column {
                            // Lists all saved TVs, not just the five shown as cards. Picking one
                            // closes the dialog before calling onRescue.
                            savedTvs.forEach { tv ->
                                TextButton(onClick = {
                                    rescuePick = false
                                    onRescue(tv)
                                }) { AppText(tv.title) }
                            }
                        }
                    },
                    confirmButton = {},
                    dismissButton = {
                        TextButton(onClick = { rescuePick = false }) { AppText("Cancel") }
                    },
                )
            }
        } else {
            // The intro branch for first use, shown when no TV has been saved.
            AppText("DaldaNo", color = DaldaNoPalette.ink, style = MaterialTheme.typography.headlineLarge)
            HeroMascot(size = 210.dp)
            Title("让电视，尽在掌握。")
            Body("更清爽的电视桌面，更顺手的手机遥控，文件轻松传到大屏。")
        }
        // With no saved TVs, ConnectBlock goes here, after the intro. The saved-TV branch already
        // placed it under the list.
        if (savedTvs.isEmpty()) {
            ConnectBlock()
        }
        // The info chips show in both states, at the bottom of the screen.
        ChipRow(centered = true, content = StartScreensTexts.infoChips)
    }
}

@Composable
private fun UpdateBanner(info: UpdateInfo, onDismiss: () -> Unit) {
    // Both download actions come from LocalAppActions. The banner itself only takes the update
    // info and a dismiss callback.
    val actions = LocalAppActions.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(DaldaNoPalette.yellow, RoundedCornerShape(18.dp))
            .padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        // The weight lets the version title take all free width, keeping the two links at the
        // right end.
        AppText(
            "DaldaNo ${info.version} is out",
            modifier = Modifier.weight(1f),
            color = DaldaNoPalette.ink,
            style = MaterialTheme.typography.titleMedium,
        )
        // Installable builds are downloaded in the app; otherwise the website opens.
        TextLink(
            "Get it",
            onClick = {
                if (info.installable) actions.downloadUpdate(info)
                else actions.openUrl("https://www.tvapp.example")
            },
        )
        // Dismissal is left entirely to the caller through onDismiss. The banner keeps no state of
        // its own.
        TextLink("Not now", onClick = onDismiss, color = DaldaNoPalette.muted)
    }
}

/** Dead end for a TV that can't be set up from the phone, with a way back. */
@Composable
fun UnsupportedScreen(onBack: () -> Unit, kind: TvKind? = null) {
    // The back button sits in the footer, so it stays reachable even when the explanation is long.
    ScreenFrame(
        footer = {
            BigButton("返回", onBack, color = DaldaNoPalette.blue)
        },
    ) {
        // Samsung and LG come here too, and get their own explanation.
        if (kind == TvKind.SAMSUNG_LG) {
            // Samsung/LG text is drawn by StartScreensTexts in this content scope. The labelled
            // return then skips the Fire TV text below.
            StartScreensTexts.samsungLgUnsupported(this)
            return@ScreenFrame
        }
        // Every kind other than SAMSUNG_LG, including null, gets the Fire TV explanation.
        AppText("DaldaNo can't set up a Fire TV directly", style = MaterialTheme.typography.headlineLarge)
        Body("Amazon blocks the wireless connection DaldaNo uses, so DaldaNo can't set up a Fire TV from this phone.")
        PhoneFrame {
            Body("Try a phone with a USB-C port and a USB-C to Ethernet adapter.", color = DaldaNoPalette.ink)
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(
                    "Coming soon",
                    Modifier.weight(1f),
                    color = DaldaNoPalette.ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(12.dp))
                // A red pill badge drawn next to the "Coming soon" label.
                Box(
                    Modifier
                        .background(DaldaNoPalette.red, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    AppText("COMING SOON", color = Color.White, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
    }
}

/** Steps to prepare the TV before connecting. */
@Composable
fun GetReadyScreen(kind: TvKind?, mode: Mode, onBack: () -> Unit = {}, onReady: () -> Unit) {
    // Fire TV gets its own menu paths and skips the Wireless debugging help. Every other kind,
    // including null, gets the Android TV steps.
    val fire = kind == TvKind.FIRE_TV
    ScreenFrame(
        header = { TopBar("返回", onBack, null) },
        footer = { BigButton("准备好了，开始连接", onReady) },
    ) {
        // In restore mode the TV was set up before, so the title and body only ask the user to
        // check that the earlier conditions still hold.
        Title(if (mode == Mode.RESTORE) "Let's reconnect to your TV" else "准备连接电视")
        Body(if (mode == Mode.RESTORE) "TV on, same Wi-Fi, debugging still on." else "About a minute, and only once.")
        Outline {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Both lists end with the same step 3. Only the paths to developer options and the
                // kind of debugging differ.
                if (fire) {
                    NumberedStep(1, "Select your Fire TV's name 7 times", "Settings › My Fire TV › About")
                    NumberedStep(2, "Turn on ADB debugging", "My Fire TV › Developer options")
                    NumberedStep(3, "Allow on the TV", "Tick Always allow, then Allow")
                } else {
                    NumberedStep(1, "Select Build 7 times", "Settings › System › About › Android TV OS build")
                    NumberedStep(2, "Turn on USB debugging", "Developer options. Then Wireless debugging too.")
                    NumberedStep(3, "Allow on the TV", "Tick Always allow, then Allow")
                }
            }
        }
        MoreInfo(link = "Need help?", title = "Need help?") {
            Body("Keep your phone on the same home network as the TV.", color = DaldaNoPalette.ink)
            Note("Using a stick powered from the TV's USB port? Plug it into its wall adapter for now, so it doesn't switch off halfway.")
            // The Wireless debugging and Ethernet notes are shown only for non-Fire TVs, matching
            // the steps above.
            if (!fire) {
                Body("Some TVs call Wireless debugging Network debugging or ADB over network instead. With Wireless debugging, DaldaNo asks once for the code your TV shows.", color = DaldaNoPalette.ink)
                Note(
                    "TV on Ethernet? On most TVs Wireless debugging stays greyed out until the TV is on Wi-Fi. Turn on the TV's Wi-Fi and join the same network as your phone, then turn on Wireless debugging. You can turn Wi-Fi off again when you're done.",
                    background = DaldaNoPalette.blueSoft, color = DaldaNoPalette.ink,
                )
            }
        }
    }
}

/**
 * Saved-TV subtitle: the model, the host and how long ago the TV was used.
 * Rows without a real timestamp show no date.
 */
internal fun savedSubtitle(tv: KnownTv, now: Long = System.currentTimeMillis()): String {
    // The age is counted in whole minutes and clamped at zero, so a lastSeen later than now reads
    // as "used just now".
    val ageMin = ((now - tv.lastSeen) / 60_000L).coerceAtLeast(0)
    // The cases are checked in order, and integer division rounds down. For example, 150 minutes
    // gives "used 2 h ago", and 4,320 minutes gives "used 3 days ago".
    val seen = when {
        // A lastSeen of 1,000,000 ms or less is treated as no timestamp at all, so no date is
        // shown.
        tv.lastSeen <= 1_000_000L -> null // no real timestamp
        ageMin < 2 -> "used just now"
        ageMin < 60 -> "used $ageMin min ago"
        ageMin < 1440 -> "used ${ageMin / 60} h ago"
        // 86,400 minutes is 60 days. Anything older collapses to "used a while ago".
        ageMin < 86_400 -> "used ${ageMin / 1440} days ago"
        else -> "used a while ago"
    }
    // The model is dropped when blank or equal to the title, and a blank host is dropped. The
    // remaining parts are joined with a spaced dot, and an empty string results when all three are
    // missing.
    return listOfNotNull(
        tv.model.takeIf { it.isNotBlank() && it != tv.title },
        tv.host.takeIf { it.isNotBlank() },
        seen,
    ).joinToString("  ·  ")
}
