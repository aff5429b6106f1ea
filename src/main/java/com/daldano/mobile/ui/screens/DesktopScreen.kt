/*
 * Renders the desktop layout editor. The JSON snapshot from DesktopState is parsed once per
 * snapshot, and its config is kept as an editable text draft. Every visible value is rebuilt from
 * that draft on each recomposition. The image and profile pickers write into the same draft after
 * checking format and size, and they report failures through notice instead of throwing. The
 * resulting labels, order and hidden set, together with all state holders and callbacks, go to the
 * header, actions and content composables through ScreenFrame.
 */
package com.daldano.mobile.ui.screens

import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.daldano.mobile.data.DesktopFolders
import com.daldano.mobile.data.DesktopImages
import com.daldano.mobile.data.DesktopState
import com.daldano.mobile.data.parseDesktopProfile
import com.daldano.mobile.ui.ScreenFrame
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun DesktopScreen(
    state: DesktopState,
    onClose: () -> Unit,
    onRead: () -> Unit,
    onSave: (String) -> Unit,
    onUndo: () -> Unit,
    onReport: () -> Unit,
    onEvidence: (String, Boolean) -> Unit,
    onInstallPreview: (() -> Unit)? = null
) {
    val snapshot = state.snapshot
    // Keyed on snapshot, so a new snapshot is parsed again. A null snapshot gives a null source,
    // and the config and apps below then fall back to empty JSON.
    val source = remember(snapshot) { snapshot?.let(::JSONObject) }
    // Also keyed on snapshot, so a fresh snapshot throws away any unsaved draft and reloads its
    // config.
    val configText = remember(snapshot) {
        mutableStateOf(source?.optJSONObject("config")?.toString() ?: "{}")
    }
    val exitConfirm = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val importedProfile = remember { mutableStateOf<String?>(null) }
    // The draft is dirty once it differs from the config in the last snapshot
    val saved = source?.optJSONObject("config")?.toString() ?: "{}"
    val dirty = configText.value != saved
    // Back presses go through desktopScreenClose with the dirty flag and exitConfirm rather than
    // calling onClose directly.
    BackHandler { desktopScreenClose(state, dirty, onClose, exitConfirm) }
    if (exitConfirm.value) AlertDialog(
        onDismissRequest = { exitConfirm.value = false },
        confirmButton = { ExitConfirmButton(onClose) },
        dismissButton = { ExitDismissButton(exitConfirm) },
        title = { ExitDialogTitle() }
    )
    // Reset whenever the snapshot changes, like configText; a successful import also clears
    // folderTarget.
    val folderTarget = remember(snapshot) { mutableStateOf<String?>(null) }
    val folderName = remember(snapshot) { mutableStateOf("") }
    // Parsed from the draft on every recomposition, so any edit to configText changes folders,
    // order and hidden right away.
    val config = JSONObject(configText.value)
    val apps = source?.optJSONArray("apps") ?: JSONArray()
    val folders = config.optJSONObject("folders") ?: JSONObject()
    val folderIds = folders.keys().asSequence().toList()
    val labels = buildMap {
        for (index in 0 until apps.length()) {
            val app = apps.getJSONObject(index)
            // Every app entry must have string id and label fields; getString throws otherwise.
            put(app.getString("id"), app.getString("label"))
        }
    }.toMutableMap()
    // App ids that DesktopFolders marks as folders are dropped unless the draft still defines
    // them. Defined folders then take their draft name as label, replacing any app label.
    labels.keys.removeAll { DesktopFolders.isFolder(it) && it !in folderIds }
    folderIds.forEach { id -> labels[id] = folders.getJSONObject(id).getString("name") }
    // Saved order first, then every entry missing from it in sorted order
    val savedOrder = config.optJSONArray("order").strings()
    val ordered = savedOrder.filter { it in labels }
    // With savedOrder [b, x] and labels for a, b and c, the order is [b, a, c]; x is dropped
    // because it has no label.
    val order = ordered + labels.keys.filterNot { it in savedOrder }.sorted()
    val hidden = config.optJSONArray("hidden").strings().toSet()
    val context = LocalContext.current
    val imageTarget = remember { mutableStateOf<String?>(null) }
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = imageTarget.value ?: return@rememberLauncherForActivityResult
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            val stream = checkNotNull(context.contentResolver.openInputStream(uri)) { "Cannot open image" }
            val encoded = DesktopImages.encode(stream)
            desktopScreenEdit(configText) { cfg ->
                val images = cfg.optJSONObject("images") ?: JSONObject()
                images.put(target, encoded)
                cfg.put("images", images)
                // The result is unused: an invalid profile throws here, and onFailure reports it.
                parseDesktopProfile(cfg.toString())
                // The encoded profile must stay within 60,000 characters
                require(Base64.encodeToString(cfg.toString().toByteArray(), Base64.NO_WRAP).length <= 60_000) {
                    "Profile is full. Restore another app image first."
                }
            }
            // Clears an earlier error only after the edit has succeeded.
            notice.value = null
        }.onFailure { notice.value = "Could not use image: ${it.message}" }
    }
    val importMode = remember { mutableStateOf(false) }
    val importText = remember { mutableStateOf("") }
    if (importMode.value) AlertDialog(
        onDismissRequest = { importMode.value = false },
        confirmButton = { ImportConfirmButton(configText, folderTarget, folderName, importText, importMode, notice) },
        dismissButton = { ImportDismissButton(importMode) },
        title = { ImportDialogTitle() },
        text = { ImportDialogText(importText) }
    )
    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        runCatching {
            // Reads in chunks and stops as soon as the profile exceeds 60,000 characters
            val text = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
                val builder = StringBuilder()
                val buffer = CharArray(2048)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // Checking before appending keeps the builder at no more than 60,000
                    // characters, even when the last chunk is only partly filled.
                    require(builder.length + read <= 60_000) { "Profile is too large" }
                    builder.append(buffer, 0, read)
                }
                builder.toString()
            } ?: error("Cannot open profile")
            require(text.length <= 60_000) { "Profile is too large" }
            // Parsing happens before any state is set, so a rejected file leaves the current draft
            // and folder selection untouched.
            val imported = parseDesktopProfile(text)
            importedProfile.value = "Imported as a local draft. Review and save to apply."
            // Replaces the whole draft, so the screen reports it as dirty until it matches the
            // saved config.
            configText.value = imported.toString()
            folderTarget.value = null
            notice.value = null
        }.onFailure { notice.value = "Could not import this profile: ${it.message}" }
    }
    ScreenFrame(
        { DesktopHeader(state, dirty, onClose, exitConfirm) },
        { DesktopActions(source, configText, order, onSave, state) },
        {
            DesktopContent(state, source, onRead, onInstallPreview, folders, order, config, configText, onUndo, onReport, notice, importedProfile, importText, importMode, savedOrder, labels, folderTarget, folderName, folderIds, hidden, imagePicker, imageTarget, importPicker, context, onEvidence)
        }
    )
}
