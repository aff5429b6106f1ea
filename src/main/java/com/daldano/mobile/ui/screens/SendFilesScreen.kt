/*
 * Apps & files, tab 3: the TV's launchable apps, files picked on the phone and sent to the TV
 * with their queue and history, and text typed into the TV's focused field. Picking happens here;
 * sending, cancelling and retrying are the caller's.
 */
package com.daldano.mobile.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.util.Locale

import com.daldano.mobile.FilesState
import com.daldano.mobile.PickedFile
import com.daldano.mobile.RemoteApp
import com.daldano.mobile.RemoteState
import com.daldano.mobile.SendItem
import com.daldano.mobile.SendStatus
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.CompanionButton
import com.daldano.mobile.ui.CompanionCard
import com.daldano.mobile.ui.CompanionColors as C
import com.daldano.mobile.ui.CompanionScreen
import com.daldano.mobile.ui.screens.SendFilesScreenTexts as T

/**
 * [navigation] is the remote's state: its apps fill the catalog, and its reconnecting flag and
 * message show here too. [catalogLoading] is true when the page opened as Apps & files (tab 3)
 * rather than from the hub's Send files tile; only then does the TV's app catalog load and show.
 */
@Composable
fun SendFilesScreen(
    state: FilesState,
    name: String?,
    onSend: (List<PickedFile>) -> Unit,
    onCancel: (Int) -> Unit,
    onRetry: (Int) -> Unit,
    onToHub: () -> Unit,
    navigation: RemoteState,
    catalogLoading: Boolean,
    onOpenApp: (RemoteApp) -> Unit,
    onRetryApps: () -> Unit,
    onRefreshCatalog: () -> Unit,
    onType: (String) -> Unit,
    onNavigate: (Int) -> Unit,
    onDismissNotice: () -> Unit,
) {
    // The context is read during composition because pickedFile needs its ContentResolver later,
    // when the picker returns.
    val context = LocalContext.current
    // The picker returns an empty list when the user backs out, so only a real pick reaches
    // onSend; each uri is turned into a PickedFile whose stream is opened later, not here.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) onSend(uris.map { pickedFile(context, it) })
    }
    // rememberSaveable keeps the dialog's open flag, the typed text and the cleared ids through
    // configuration changes such as rotation.
    var typing by rememberSaveable { mutableStateOf(false) }
    var text by rememberSaveable { mutableStateOf("") }
    // "Clear history" hides the finished items on this screen; the queue itself is not touched.
    var clearedIds by rememberSaveable { mutableStateOf(listOf<Int>()) }
    CompanionScreen(title = "应用投送", tvName = name, tab = 3, onNavigate = onNavigate, onBack = onToHub) {
        if (navigation.reconnecting) CompanionCard(content = T.reconnecting)
        // The card stays until the caller clears the message; this screen only reports the tap
        // through onDismissNotice.
        navigation.message?.let { message ->
            CompanionCard {
                AppText(message, color = C.text, fontSize = 13.sp)
                TextButton(onClick = onDismissNotice, modifier = Modifier.align(Alignment.End), content = T.gotItLabel)
            }
        }
        if (catalogLoading) CompanionCard {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    AppText("电视应用", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    AppText("读取电视上的可启动应用", color = C.muted, fontSize = 12.sp)
                }
                TextButton(onClick = onRefreshCatalog, content = T.syncLabel)
                TextButton(onClick = onRetryApps, content = T.manageAppsLabel)
            }
            when {
                // Loading is checked first, so while apps reload the list is hidden even if an
                // older one is still held; an empty result then offers a reload button.
                navigation.loading -> Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = T.loadingApps)
                navigation.apps.isEmpty() -> {
                    AppText("暂未读取到可启动应用", color = C.secondary, fontSize = 13.sp)
                    TextButton(onClick = onRefreshCatalog, content = T.reloadLabel)
                }
                else -> {
                    AppText("可启动应用  ${navigation.apps.size} 款", color = C.secondary, fontSize = 13.sp)
                    AppRow(navigation.apps, onOpenApp)
                }
            }
        }
        CompanionCard {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                AppText("无线快传", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The free-space label appears only when the state carries a byte count.
                state.freeBytes?.let { AppText("电视可用空间 ${sizeText(it)}", color = C.muted, fontSize = 12.sp) }
            }
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(C.raised)
                    .clickable { picker.launch(arrayOf("*/*")) },
                content = T.pickFilesPrompt,
            )
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                // The MIME filters only narrow what the system picker offers; every button uses
                // the same launcher, so every pick ends up in onSend.
                CompanionButton("发送相册", { picker.launch(arrayOf("image/*")) }, Modifier.weight(1f))
                CompanionButton("发送视频", { picker.launch(arrayOf("video/*")) }, Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                CompanionButton("APK 安装包", { picker.launch(arrayOf("application/vnd.android.package-archive")) }, Modifier.weight(1f))
                // This only opens the dialog; nothing is sent until its confirm button.
                CompanionButton("文本输入", { typing = true }, Modifier.weight(1f))
            }
        }
        // The filtered list is computed once per composition and shared by the clear button, the
        // empty message and the rows, so all three agree.
        val shown = state.items.filterNot { it.id in clearedIds }
        CompanionCard {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                AppText("传输队列与历史", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Only finished ids are added, so waiting and sending items stay; with items 1
                // SENT, 2 SENDING and 3 FAILED, clearedIds gains 1 and 3, and the button is
                // disabled while nothing shown is finished.
                TextButton(
                    onClick = { clearedIds = clearedIds + shown.filter { it.status.finished }.map { it.id } },
                    enabled = shown.any { it.status.finished },
                    content = T.clearHistoryLabel,
                )
            }
            // The empty message shows only when every item is hidden or the queue is empty.
            if (shown.isEmpty()) Column(content = T.noHistory)
            // asReversed draws the last item of state.items first.
            shown.asReversed().forEach { item -> SendRow(item, onCancel, onRetry) }
        }
    }
    if (typing) {
        // Confirm closes the dialog, hands the text to onType and then clears it; dismissing keeps
        // the typed text for the next time the dialog opens, and confirm stays disabled while the
        // field is empty.
        AlertDialog(
            onDismissRequest = { typing = false },
            title = T.typeToTvTitle,
            text = {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = T.tvTextLabel,
                    supportingText = T.selectFieldHint,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { typing = false; onType(text); text = "" },
                    enabled = text.isNotEmpty(),
                    content = T.sendLabel,
                )
            },
            dismissButton = { TextButton(onClick = { typing = false }, content = T.cancelTypingLabel) },
        )
    }
}

/** A transfer that can no longer change by itself. */
private val SendStatus.finished: Boolean
    get() = this != SendStatus.WAITING && this != SendStatus.SENDING

/** One transfer: its name, where it stands, and Cancel while waiting or Retry once it failed. */
@Composable
private fun SendRow(item: SendItem, onCancel: (Int) -> Unit, onRetry: (Int) -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // One line with an ellipsis keeps a long file name from pushing the action button
                // off the row.
                AppText(item.name, color = C.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, translate = false)
                AppText(
                    when (item.status) {
                        SendStatus.WAITING -> "等待发送"
                        SendStatus.SENDING -> "${sizeText(item.sent)} / ${sizeText(item.size)}"
                        // A sent item shows the path the TV reported when there is one, otherwise
                        // a plain sent label.
                        SendStatus.SENT -> item.remotePath?.let { "已保存：$it" } ?: "已发送"
                        SendStatus.NO_SPACE -> "电视空间不足，请清理后重试"
                        SendStatus.FAILED -> "发送失败，请确认电视连接后重试"
                        SendStatus.CANCELLED -> "已取消"
                    },
                    color = when (item.status) {
                        SendStatus.SENT -> C.green
                        SendStatus.NO_SPACE, SendStatus.FAILED -> C.error
                        else -> C.muted
                    },
                    fontSize = 12.sp,
                )
            }
            // Only WAITING gets Cancel; SENDING and SENT get no button, and the three failed or
            // stopped states get Retry.
            when (item.status) {
                SendStatus.WAITING -> TextButton(onClick = { onCancel(item.id) }, content = T.cancelSendLabel)
                SendStatus.NO_SPACE, SendStatus.FAILED, SendStatus.CANCELLED ->
                    TextButton(onClick = { onRetry(item.id) }, content = T.retryLabel)
                else -> Unit
            }
        }
        if (item.status == SendStatus.SENDING) {
            // A zero size shows an empty bar instead of dividing by zero, and coerceIn caps the
            // fraction at 1 if sent outruns size; 512 of 2048 bytes gives 0.25.
            LinearProgressIndicator(
                progress = { if (item.size > 0) (item.sent.toFloat() / item.size).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

/** Bytes as the largest unit that keeps the number at 1 or more, e.g. 1.5 GB. */
private fun sizeText(bytes: Long): String {
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = 0
    // Divides by 1024 until the value is under 1024 or GB is reached; 1,610,612,736 bytes goes
    // three steps to 1.5 GB, and larger values stay in GB, such as 5120.0 GB.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    // Below 1024, including negative counts, the exact integer is printed, such as "512 B";
    // Locale.US keeps the decimal separator a dot whatever the phone's language.
    return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
}

/** The picked document's name and size from its provider, or from the file itself for a file uri. */
private fun pickedFile(context: Context, uri: Uri): PickedFile {
    val resolver = context.contentResolver
    var name: String? = null
    var size: Long? = null
    // runCatching swallows a failing query, leaving name and size null so the fallbacks below
    // apply.
    runCatching {
        // Indexes 0 and 1 follow the projection order, name then size; an empty cursor fails
        // moveToFirst and sets nothing.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                name = c.getString(0)
                size = if (c.isNull(1)) null else c.getLong(1)
            }
        }
    }
    // Only a file uri gets a File, so the size fallback reads the file system just for those; a
    // content uri with no size reports 0.
    val file = uri.path?.takeIf { uri.scheme == "file" }?.let(::File)
    // The name falls back to the text after the last slash of the last path segment, then to
    // "file"; open defers opening the stream until called and throws if the resolver returns null.
    return PickedFile(
        name = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file",
        size = size ?: file?.length() ?: 0L,
        open = { resolver.openInputStream(uri) ?: error("Cannot open $uri") },
    )
}
