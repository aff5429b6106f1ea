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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.GenIcons
import com.daldano.mobile.ui.TextLink
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.Title
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableFloatState
import kotlin.math.roundToInt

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
    // Back presses go through close with the dirty flag and exitConfirm rather than
    // calling onClose directly.
    BackHandler { close(state, dirty, onClose, exitConfirm) }
    if (exitConfirm.value) AlertDialog(
        onDismissRequest = { exitConfirm.value = false },
        confirmButton = { ExitConfirmButton(onClose) },
        dismissButton = { ExitDismissButton(exitConfirm) },
        title = { ExitDialogTitle() }
    )
    // Reset whenever the snapshot changes, like configText; a successful import also clears
    // selectedId.
    val selectedId = remember(snapshot) { mutableStateOf<String?>(null) }
    val nameDraft = remember(snapshot) { mutableStateOf("") }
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
            edit(configText) { cfg ->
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
    val showNewFolder = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    if (showNewFolder.value) AlertDialog(
        onDismissRequest = { showNewFolder.value = false },
        confirmButton = { NewFolderConfirmButton(configText, selectedId, nameDraft, newFolderName, showNewFolder, notice) },
        dismissButton = { NewFolderDismissButton(showNewFolder) },
        title = { NewFolderDialogTitle() },
        text = { NewFolderDialogText(newFolderName) }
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
            selectedId.value = null
            notice.value = null
        }.onFailure { notice.value = "Could not import this profile: ${it.message}" }
    }
    ScreenFrame(
        { DesktopHeader(state, dirty, onClose, exitConfirm) },
        { DesktopActions(source, configText, order, onSave, state) },
        body = {
            DesktopContent(state, source, onRead, onInstallPreview, folders, order, config, configText, onUndo, onReport, notice, importedProfile, newFolderName, showNewFolder, savedOrder, labels, selectedId, nameDraft, folderIds, hidden, imagePicker, imageTarget, importPicker, context, onEvidence)
        }
    )
}


/*
 * Helpers for a desktop editing screen that keeps the layout as JSON text in a MutableState and
 * changes it only by parsing, editing and re-serializing it through edit. Reordering, folder
 * creation and saving all read or write that shared text. Leaving goes through close, and the
 * dialog buttons only flip flags such as exitConfirm.
 */
// Leaving with unsaved changes asks for confirmation instead of going back right away.
private fun close(state: DesktopState, hasChanges: Boolean, onHome: () -> Unit, setShowLeaveConfirm: MutableState<Boolean>) {
    // While state.busy is true a click does nothing: it neither navigates nor opens the dialog.
    if (!state.busy) if (hasChanges) setShowLeaveConfirm.value = true else onHome()
}

@Composable
private fun ExitConfirmButton(onLeave: () -> Unit) {
    TextButton(onClick = onLeave) { Text("Discard changes") }
}

@Composable
private fun ExitDismissButton(exitConfirm: MutableState<Boolean>) {
    TextButton(onClick = remember { { exitConfirm.value = false } }) { Text("Keep editing") }
}

// Parses the desktop JSON, lets the block change it and writes it back to the state.
private fun edit(jsonText: MutableState<String>, block: (JSONObject) -> Unit) {
    // Malformed text makes this constructor throw before block runs, so jsonText stays unchanged.
    val o = JSONObject(jsonText.value)
    block(o)
    jsonText.value = o.toString()
}

private fun moveItem(
    order: List<String>,
    savedOrder: List<String>,
    labels: Map<String, String>,
    jsonText: MutableState<String>,
    appId: String,
    to: Int,
) {
    val next = order.toMutableList()
    val from = next.indexOf(appId)
    if (from < 0) return
    next.removeAt(from)
    // The target index is clamped to the shortened list, so moving c to 9 in [a, b, c] gives [a,
    // b] and then inserts at 2, giving [a, b, c].
    next.add(to.coerceIn(0, next.size), appId)
    // Saved ids without a label, other than folders, are put back near their saved position.
    for (id in savedOrder.filter { !labels.containsKey(it) && !DesktopFolders.isFolder(it) }) {
        // Each index is capped at the current size; with saved [x, y] and next [a], x goes to 0 and
        // y to min(1, 2) = 1.
        next.add(savedOrder.indexOf(id).coerceAtMost(next.size), id)
    }
    edit(jsonText) { it.put("order", JSONArray(next)) }
}

@Composable
private fun NewFolderDialogText(newFolderName: MutableState<String>) {
    OutlinedTextField(
        value = newFolderName.value,
        onValueChange = remember { { value: String -> newFolderName.value = value.take(60) } },
        label = { Text("Folder name") },
        singleLine = true)
}

@Composable
private fun NewFolderConfirmButton(
    jsonText: MutableState<String>,
    createdFolderId: MutableState<String?>,
    trimmedFolderName: MutableState<String>,
    newFolderName: MutableState<String>,
    showNewFolder: MutableState<Boolean>,
    error: MutableState<String?>
) {
    TextButton(
        onClick = remember(jsonText, createdFolderId, trimmedFolderName) { {
            runCatching {
                edit(jsonText) { o ->
                    val id = DesktopFolders.create(o, newFolderName.value)
                    // The id is stored before the JSON is written back, and only if create returns
                    // without throwing.
                    createdFolderId.value = id
                }
                // If anything above throws, this and the closing are skipped, the message goes to
                // error and the editor stays open.
                trimmedFolderName.value = newFolderName.value.trim()
                showNewFolder.value = false
            }.onFailure { error.value = it.message }
        } },
        enabled = !newFolderName.value.isBlank(),
        content = {Text("Use as tile")},
    )
}

@Composable
private fun NewFolderDismissButton(showNewFolder: MutableState<Boolean>) {
    TextButton(onClick = remember { { showNewFolder.value = false } }) {Text("Cancel")}
}

@Composable
private fun DesktopHeader(
    state: DesktopState,
    hasChanges: Boolean,
    onHome: () -> Unit,
    setShowLeaveConfirm: MutableState<Boolean>
) {
    // setShowLeaveConfirm is not a key, so a different state object passed later is not seen by
    // the remembered lambda.
    val onClick = remember(state, hasChanges, onHome) {
        fun() { close(state, hasChanges, onHome, setShowLeaveConfirm) }
    }
    TextLink("My TV", onClick, icon = GenIcons.Back)
}

@Composable
private fun ColumnScope.DesktopActions(desktop: JSONObject?, jsonText: MutableState<String>, appIds: List<String>, onSave: (String) -> Unit, state: DesktopState) {
    // The save button is shown only when a parsed desktop exists.
    if(desktop!=null) {
        val onClick = remember(jsonText,appIds,onSave) {
            fun() {saveAndVerify(appIds, onSave, jsonText)}
        }
        BigButton("Save and verify", onClick, enabled = !state.busy,)
    }
}

// Saves with schema 2 and falls back to the given app order when the JSON has none.
private fun saveAndVerify(appIds: List<String>, onSave: (String) -> Unit, jsonText: MutableState<String>) {
    // Any existing schema value is overwritten with 2; with no order key, appIds [a, b] becomes
    // "order": ["a","b"].
    onSave(JSONObject(jsonText.value).put("schema", 2).apply {if(!has("order")) put("order", JSONArray(appIds))}.toString())
}


/*
 * Renders the DaldaNo Home organizer as the body of a column: status notes first, then, once TV
 * settings exist, a two-wide tile grid, editing controls for the selected tile, rows for the TV
 * inputs, profile import and export, effect choice and undo, and finally the verification report
 * checklist. Every edit goes through edit(draft) and writes into the draft JSON. What the screen
 * shows is read from the overrides, order, hidden and folderIds parameters rather than from draft,
 * so an edit appears only once those parameters change. The "folders" and "images" entries of the
 * settings' capabilities array decide which controls appear, and state.busy disables or hides
 * nearly every control while an operation runs.
 */
// Body of the desktop screen column: the notes, the tile grid with its folder, image and
// name controls, the input names, profiles, effects and the verification report.
@Composable
internal fun ColumnScope.DesktopContent(
    state: DesktopState,
    settings: JSONObject?,
    onReadTv: () -> Unit,
    onInstallPreview: (() -> Unit)?,
    folders: JSONObject,
    order: List<String>,
    overrides: JSONObject,
    draft: MutableState<String>,
    onUndo: () -> Unit,
    onCreateReport: () -> Unit,
    notice: MutableState<String?>,
    importedProfile: MutableState<String?>,
    newFolderName: MutableState<String>,
    showNewFolder: MutableState<Boolean>,
    originalOrder: List<String>,
    defaultNames: Map<String, String>,
    selectedId: MutableState<String?>,
    nameDraft: MutableState<String>,
    folderIds: List<String>,
    hidden: Set<String>,
    imageLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pendingImage: MutableState<String?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    context: Context,
    onCheckResult: (String, Boolean) -> Unit,
) {
    // The three notes render in a fixed order: the state's own message, then the status note, then
    // the error note, and each appears only when non-null.
    Title("Organize DaldaNo Home")
    Body("Arrange apps and name your HDMI devices. Changes stay in this draft until you save.")
    state.message?.let { Note(it) }
    notice.value?.let { Note(it) }
    importedProfile.value?.let { Note(it) }
    // The spinner appears whenever busy, even alongside settings that are already loaded.
    if (state.busy) Spinner(26.dp)
    // The read button appears only before any settings have loaded and never while busy, so a
    // second read cannot start over a running one.
    if (settings == null && !state.busy) {
        BigButton("Read TV settings", onReadTv)
    }
    // A null callback hides the preview link and its note together, so callers disable the feature
    // by passing null instead of by setting a flag.
    if (onInstallPreview != null && !state.busy) {
        TextLink(
            text = "Install and open DaldaNo Home preview",
            onClick = onInstallPreview,
        )
        // This note is shown only together with the preview link above it.
        Note("Opens the source-built preview while keeping the current default Home.")
    }
    settings?.let { current ->
        val capabilities = current.optJSONArray("capabilities").strings()
        // The folder button needs the "folders" capability and is disabled once folders holds 30 or
        // more keys. It clears the name field before it opens the folder dialog, so a name left
        // from an earlier attempt does not carry over.
        if ("folders" in capabilities) TextButton({ newFolderName.value = ""; showNewFolder.value = true }, enabled = !state.busy && folders.length() < 30) { Text("New folder") }
        // The hint describes both ways to move a tile: a long-press drag and the move buttons on
        // the selected tile.
        Text("Hold and drag a tile to reorder, or select it and use the move buttons.", color = DaldaNoPalette.muted)
        // Tiles are laid out two per row. For five ids the rows are [a, b], [c, d] and [e], and
        // the last row gets a spacer further down.
        order.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each id in the pair becomes one weighted column, so the two tiles share the row
                // width equally.
                pair.forEach { id ->
                    val index = order.indexOf(id)
                    // The four float states start at 1 px and 0 px until the first onSizeChanged
                    // measures the tile. They are remembered by position in this loop and not by
                    // id, because no key() wraps them.
                    val tileWidth = remember { mutableFloatStateOf(1f) }
                    // The drag offsets accumulate the distance travelled since the last move and
                    // are reset after each move or when the gesture ends.
                    val dragOffsetX = remember { mutableFloatStateOf(0f) }
                    val dragOffsetY = remember { mutableFloatStateOf(0f) }
                    // The tile height is stored with the width so targetTileIndex can turn
                    // vertical drag distance into whole rows.
                    val tileHeight = remember { mutableFloatStateOf(1f) }
                    // The move lambda is rebuilt whenever order, index or the name inputs change,
                    // so every move is computed against the current arrangement.
                    val moveToIndex = remember(order, id, index, draft, originalOrder, defaultNames) { { target: Int -> moveTile(id, index, order, originalOrder, defaultNames, draft, target) } }
                    // The pointerInput block below restarts only when id or state.busy changes.
                    // Reading the lambda through rememberUpdatedState lets an ongoing drag call
                    // the newest moveToIndex instead of the one captured when the gesture began.
                    val currentMoveToIndex = rememberUpdatedState(moveToIndex)
                    val names = overrides.optJSONObject("names")
                    // The label is taken from the names override, then from the default name, then
                    // from the empty string. With no "names" object the default is used. With
                    // "names" present but missing this id, optString also falls back to the
                    // default.
                    val label = names?.optString(id, defaultNames[id] ?: "") ?: defaultNames[id].orEmpty()
                    Column(
                        Modifier.weight(1f)
                            .heightIn(min = 105.dp)
                            .onSizeChanged { size ->
                                setTileWidth(tileWidth, size.width)
                                // onSizeChanged reports pixel sizes, which matches the pixel drag
                                // amounts that the gesture detector delivers.
                                setTileHeight(tileHeight, size.height)
                            }
                            .background(if (readSelected(selectedId) == id) DaldaNoPalette.blueSoft else DaldaNoPalette.card, RoundedCornerShape(16.dp))
                            .border(1.dp, if (readSelected(selectedId) == id) DaldaNoPalette.blue else DaldaNoPalette.card, RoundedCornerShape(16.dp))
                            .pointerInput(id, state.busy) {
                                // Drags start only after a long press, which leaves single taps to
                                // the clickable modifier below. Both callbacks return early while
                                // busy, because the busy value is read inside the restarted
                                // gesture block.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = {
                                        if (state.busy) return@detectDragGesturesAfterLongPress
                                        dragOffsetX.floatValue = 0f
                                        dragOffsetY.floatValue = 0f
                                        selectTile(id, label, selectedId, nameDraft)
                                    },
                                    onDrag = { change, dragAmount ->
                                        if (state.busy) return@detectDragGesturesAfterLongPress
                                        change.consume()
                                        dragOffsetX.floatValue += dragAmount.x
                                        dragOffsetY.floatValue += dragAmount.y
                                        val targetIndex = targetTileIndex(
                                            currentIndex = index,
                                            totalCount = order.size,
                                            tileWidthPx = tileWidth.floatValue,
                                            tileHeightPx = tileHeight.floatValue,
                                            dragAmountXPx = dragOffsetX.floatValue,
                                            dragAmountYPx = dragOffsetY.floatValue,
                                        )
                                        if (targetIndex != index) {
                                            // After one step the offsets drop back to zero, so the
                                            // next step has to cover a full tile distance again
                                            // from the new slot and does not fire repeatedly on
                                            // distance already spent.
                                            currentMoveToIndex.value(targetIndex)
                                            dragOffsetX.floatValue = 0f
                                            dragOffsetY.floatValue = 0f
                                        }
                                    },
                                    onDragEnd = {
                                        dragOffsetX.floatValue = 0f
                                        dragOffsetY.floatValue = 0f
                                    },
                                    onDragCancel = {
                                        dragOffsetX.floatValue = 0f
                                        dragOffsetY.floatValue = 0f
                                    },
                                )
                            }
                            .clickable(enabled = !state.busy) { selectTile(id, label, selectedId, nameDraft) }
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Only the part before the first '/' is passed as the icon key. For
                        // "pkg.app/.Main" that is "pkg.app", and an id without '/' is passed
                        // whole.
                        AppIcon(id.substringBefore('/'), label, 32.dp)
                        Text(label, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleSmall)
                        // The parent is the first folder whose "apps" array contains this id.
                        // getJSONObject and getJSONArray throw if a folder id in folderIds has no
                        // entry in folders or no "apps" array.
                        val parent = folderIds.firstOrNull { folder -> folders.getJSONObject(folder).getJSONArray("apps").strings().contains(id) }
                        // The status line is checked in priority order: hidden, then inside a
                        // folder, then being a folder, then the plain position. Index 0 shows "1 ·
                        // On Home", because the position is index + 1.
                        Text(
                            if (id in hidden) "Hidden from Home" else if (parent != null) "In ${folders.getJSONObject(parent).getString("name")}" else if (id in folderIds) "Folder · ${folders.getJSONObject(id).getJSONArray("apps").length()} apps" else "${index + 1} · On Home",
                            color = DaldaNoPalette.muted,
                        )
                    }
                }
                // A lone last tile gets an equal-weight spacer, so it stays half width instead of
                // stretching across the row.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // selectedId is read once here, and every control below acts on this snapshot for the
        // current composition.
        val selected = readSelected(selectedId)
        if (selected != null) {
            // Folder ids come from folderIds. The folder controls and the app-only controls below
            // branch on this flag.
            val selectedIsFolder = selected in folderIds
            // The folder menu is offered only for apps: not for folders, not for ids starting with
            // "com.daldano.tv/", and only when the TV reports the "folders" capability.
            if (!selectedIsFolder && !selected.startsWith("com.daldano.tv/") && "folders" in current.optJSONArray("capabilities").strings()) {
                // The menu-open flag is keyed on the selected id, so choosing another tile starts
                // with the menu closed.
                val menuOpen = remember(selected) { mutableStateOf(false) }
                // The open action is remembered per flag, so the button gets a stable lambda
                // across recompositions.
                val openFolderMenu = remember(menuOpen) { { writeFolderMenu(menuOpen, true) } }
                // The Box anchors the dropdown to the button's position.
                Box {
                    TextButton(openFolderMenu, enabled = !state.busy) {
                        Text("Move to folder")
                    }
                    // The menu's expanded state and its dismiss action both go through the
                    // folder-menu helpers, so outside taps close it the same way the items do.
                    DropdownMenu(
                        readFolderMenu(menuOpen),
                        { writeFolderMenu(menuOpen, false) },
                    ) {
                        // This item calls DesktopFolders.assign with a null folder id in place of
                        // an existing one, then closes the menu.
                        val openNewFolder = remember(draft, selected, menuOpen) {
                            {
                                edit(draft) { next -> DesktopFolders.assign(next, selected, null) }
                                writeFolderMenu(menuOpen, false)
                            }
                        }
                        // The "New folder" item comes first, before the list of existing folders.
                        DropdownMenuItem(
                            text = { Text("New folder") },
                            onClick = openNewFolder,
                        )
                        // One item is shown per folder id, labelled with that folder's "name" in
                        // folders. Assignment and the status note are handled by assignToFolder,
                        // which also gets the menu's column scope.
                        folderIds.forEach { folderId ->
                            val moveIntoFolder = remember(this, draft, selected, folderId, menuOpen) {
                                {
                                    assignToFolder(this, selected, folderId, draft, notice, menuOpen)
                                }
                            }
                            DropdownMenuItem(
                                text = { Text(folders.getJSONObject(folderId).getString("name")) },
                                onClick = moveIntoFolder,
                            )
                        }
                    }
                }
            }
            // A selected folder gets guidance text and a dissolve action instead of the Move to
            // folder menu.
            if (selectedIsFolder) {
                Body("Select an app below and use Move to folder to add it. Moving it to Home removes it from the folder. Empty folders stay available.")
                // After dissolving, the selection is set to null, so the controls below stop
                // acting on the folder's id.
                val dissolveFolder = remember(draft, selected, selectedId) {
                    {
                        edit(draft) { next -> DesktopFolders.dissolve(next, selected) }
                        writeSelected(selectedId, null)
                    }
                }
                TextButton(
                    onClick = dissolveFolder,
                    enabled = !state.busy,
                ) { Text("Dissolve folder") }
            }
            // Tile images follow the same exclusions as folders: apps only, no "com.daldano.tv/"
            // ids, and only with the "images" capability.
            if (!selectedIsFolder && !selected.startsWith("com.daldano.tv/") && "images" in current.optJSONArray("capabilities").strings()) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The selected id and pendingImage go to pickImage together with the launcher.
                    // The key on imageLauncher keeps the lambda tied to the current launcher.
                    val pickTileImage = remember(selected, imageLauncher) { { pickImage(selected, imageLauncher, pendingImage) } }
                    TextButton(pickTileImage, enabled = !state.busy) { Text("Pick image") }
                    // Clearing removes the selected id from the draft's "images" object. If the
                    // draft has no "images" object, the safe call makes this do nothing.
                    val clearImage = remember(draft, selected) {
                        { edit(draft) { next -> next.optJSONObject("images")?.remove(selected) } }
                    }
                    TextButton(
                        clearImage,
                        enabled = !state.busy && overrides.optJSONObject("images")?.has(selected) == true,
                    ) { Text("Use DaldaNo art") }
                }
                Text(
                    "Images are compressed to 320 × 180; up to 12 KiB each and 24 KiB total. Original app banners return when reset.",
                    color = DaldaNoPalette.muted,
                )
            }
            // The name field shows the name draft as it is, not the saved label, so unsaved typing
            // survives recomposition.
            val rawDraft = readNameDraft(nameDraft)
            // Input is cut to 60 characters as it arrives. Pasting 80 characters keeps the first
            // 60.
            OutlinedTextField(
                value = rawDraft,
                onValueChange = { writeNameDraft(nameDraft, it.take(60)) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { Text("Name") },
            )
            // The move buttons give a non-drag way to reorder that works on the selected tile.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // Move up needs the selection at index 1 or later. indexOf returns -1 for an id
                // missing from order, which also keeps Move up disabled.
                val moveSelectedUp = remember(selected, order, originalOrder, defaultNames, draft) {
                    { moveUp(selected, order, originalOrder, defaultNames, draft) }
                }
                TextButton(
                    moveSelectedUp,
                    enabled = !state.busy && order.indexOf(selected) > 0,
                ) { Text("Move up") }
                // Move down is enabled while the selection's index is below order.lastIndex.
                val moveSelectedDown = remember(selected, order, originalOrder, defaultNames, draft) {
                    { moveDown(selected, order, originalOrder, defaultNames, draft) }
                }
                TextButton(
                    moveSelectedDown,
                    enabled = !state.busy && order.indexOf(selected) < order.lastIndex,
                ) { Text("Move down") }
            }
            // Save, hide and reset share one row.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Folders keep their name in the folder entry, apps in the names map.
                val saveSelectedName = remember(draft, selectedIsFolder, selected, nameDraft) {
                    {
                        // The name is trimmed before it is stored, so "  Games " becomes "Games".
                        // The button is enabled only for non-blank text, so the trimmed value is
                        // never empty.
                        edit(draft) { next ->
                            val names = next.optJSONObject("names") ?: JSONObject()
                            if (selectedIsFolder) {
                                // A folder's name goes into its entry under "folders".
                                // getJSONObject throws if the draft lacks "folders" or this
                                // folder. Any stale names-map entry for the folder id is removed.
                                next.getJSONObject("folders").getJSONObject(selected).put("name", readNameDraft(nameDraft).trim())
                                names.remove(selected)
                            } else {
                                names.put(selected, readNameDraft(nameDraft).trim())
                            }
                            // "names" is put back every time, so a map newly created by the elvis
                            // fallback is actually stored in the draft.
                            next.put("names", names)
                        }
                    }
                }
                TextButton(
                    saveSelectedName,
                    enabled = !state.busy && readNameDraft(nameDraft).isNotBlank(),
                ) { Text("Save name") }
                // The new hidden array is built from the hidden set of this composition, not from
                // the draft. The toggle either removes or adds the selected id, and the set form
                // prevents duplicates.
                val toggleSelectedHidden = remember(draft, hidden, selected) {
                    {
                        edit(draft) { next ->
                            next.put(
                                "hidden",
                                JSONArray(
                                    if (selected in hidden) hidden - selected
                                    else hidden + selected,
                                ),
                            )
                        }
                    }
                }
                // The button text reflects the current hidden set, so it always offers the
                // opposite of the tile's present state.
                TextButton(
                    toggleSelectedHidden,
                    enabled = !state.busy,
                ) { Text(if (selected in hidden) "Show on Home" else "Hide from Home") }
                // Reset goes through resetName with the default names, the draft and the name
                // field, and it is disabled for folders.
                val resetSelectedName = remember(defaultNames, selected, draft, nameDraft) {
                    { resetName(defaultNames, selected, draft, nameDraft) }
                }
                TextButton(
                    resetSelectedName,
                    enabled = !state.busy && !selectedIsFolder,
                ) { Text("Reset") }
            }
        }
        // A missing "sources" array is treated as empty, so no input section is drawn.
        val sources = current.optJSONArray("sources") ?: JSONArray()
        // The note appears only when "sourcesAvailable" is explicitly false. A missing key counts
        // as true.
        if (!current.optBoolean("sourcesAvailable", true)) {
            Note("This TV does not expose an input list. App arrangement remains available.")
        }
        // The input section is built only when the sources array has entries.
        if (sources.length() > 0) {
            Title("Input names")
            Body("Use names such as PlayStation, Switch or Apple TV. If a tile opens the wrong port, choose the correct input under Opens, then test picture and sound.")
            // Each source builds its own pin checkbox, name field, target menu and device menu,
            // all keyed by the source's "id".
            for (index in 0 until sources.length()) {
                val source = sources.getJSONObject(index)
                val id = source.getString("id")
                // The checkbox reflects the overrides' pins, while the toggle writes to the
                // draft's pins.
                val pinned = id in overrides.optJSONArray("pinnedSources").strings()
                val togglePinnedSource = remember(draft, id) {
                    { checked: Boolean ->
                        edit(draft) { next ->
                            val pins = next.optJSONArray("pinnedSources").strings().toMutableList()
                            // Checking adds the id only if it is absent, which keeps the pins free
                            // of duplicates. Unchecking removes the first occurrence.
                            if (checked && id !in pins) pins += id
                            if (!checked) pins.remove(id)
                            next.put("pinnedSources", JSONArray(pins))
                        }
                    }
                }
                // The pin checkbox and its label share one row, centred vertically.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = pinned,
                        onCheckedChange = togglePinnedSource,
                        enabled = !state.busy,
                    )
                    Text("Pin to Home")
                }
                // The field shows the custom name if one exists and otherwise the TV's label for
                // the source.
                val draftValue = overrides.optJSONObject("sourceNames")?.optString(id, source.getString("label")) ?: source.getString("label")
                val renameSource = remember(draft, id) {
                    { value: String ->
                        edit(draft) { next ->
                            val names = next.optJSONObject("sourceNames") ?: JSONObject()
                            // Clearing the field removes the custom name, so the field falls back
                            // to showing the TV's label. Any other value is cut to 60 characters.
                            if (value.isBlank()) names.remove(id) else names.put(id, value.take(60))
                            next.put("sourceNames", names)
                        }
                    }
                }
                OutlinedTextField(
                    value = draftValue,
                    onValueChange = renameSource,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.busy,
                    label = { Text(source.getString("label")) },
                )
                // The target menu flag is keyed by the source id, so each input row has its own
                // menu.
                val targetMenuOpen = remember(id) { mutableStateOf(false) }
                val openTargetMenu = remember(targetMenuOpen) {
                    { writeSourceMenu(targetMenuOpen, true) }
                }
                // With no stored target, a source opens itself.
                val selectedTarget = overrides.optJSONObject("sourceTargets")?.optString(id, id) ?: id
                // The button shows the label of the target source. If the stored target id matches
                // no listed source, it shows "Original input" instead.
                val targetLabel = (0 until sources.length()).map(sources::getJSONObject)
                    .firstOrNull { it.getString("id") == selectedTarget }?.getString("label") ?: "Original input"
                // The Box anchors the target dropdown to the "Opens" button.
                Box {
                    TextButton(openTargetMenu, enabled = !state.busy) { Text("Opens: $targetLabel") }
                    val targetMenuExpanded = readSourceMenu(targetMenuOpen)
                    val dismissTargetMenu = remember(targetMenuOpen) {
                        { writeSourceMenu(targetMenuOpen, false) }
                    }
                    // The expanded flag and dismiss lambda are built before the menu, so the menu
                    // and its outside-tap dismissal use the same flag.
                    DropdownMenu(
                        targetMenuExpanded,
                        dismissTargetMenu,
                    ) {
                        // Every source, including this one, is offered as a target.
                        for (targetIndex in 0 until sources.length()) {
                            val target = sources.getJSONObject(targetIndex)
                            val chooseTarget = remember(draft, id, target, targetMenuOpen) {
                                {
                                    edit(draft) { next ->
                                        val targets = next.optJSONObject("sourceTargets") ?: JSONObject()
                                        // Picking the source itself removes the mapping instead of
                                        // storing a self-mapping, so the stored state and the
                                        // default agree.
                                        if (target.getString("id") == id) targets.remove(id) else targets.put(id, target.getString("id"))
                                        next.put("sourceTargets", targets)
                                    }
                                    // The menu closes after every choice, whether the mapping was
                                    // stored or removed.
                                    writeSourceMenu(targetMenuOpen, false)
                                }
                            }
                            DropdownMenuItem(text = { Text(target.getString("label")) }, onClick = chooseTarget)
                        }
                    }
                }
                // The device menu flag is also keyed per source id.
                val deviceMenuOpen = remember(id) { mutableStateOf(false) }
                val openDeviceMenu = remember(deviceMenuOpen) {
                    { writeDeviceMenu(deviceMenuOpen, true) }
                }
                Box {
                    TextButton(openDeviceMenu, enabled = !state.busy) {
                        // The button shows the stored device key as it is, such as "playstation".
                        // When the key is missing or blank it shows "HDMI", because optString
                        // returns an empty string for a missing key.
                        val type =
                            overrides.optJSONObject("sourceDevices")?.optString(id)?.takeIf { it.isNotBlank() } ?: "HDMI"
                        Text("Device: $type")
                    }
                    DropdownMenu(
                        readDeviceMenu(deviceMenuOpen),
                        { writeDeviceMenu(deviceMenuOpen, false) },
                    ) {
                        // Each choice pairs a stored key with a display name. The empty key means
                        // plain HDMI and removes both the device and the source name. Any other
                        // choice stores the key and overwrites the source name with the display
                        // name, so choosing "switch" replaces a custom name with "Switch".
                        listOf("" to "HDMI", "playstation" to "PlayStation", "switch" to "Switch", "xbox" to "Xbox", "appletv" to "Apple TV", "computer" to "Computer").forEach { choice ->
                            val chooseDevice = remember(draft, choice, id, deviceMenuOpen) {
                                {
                                    edit(draft) { next ->
                                        val devices = next.optJSONObject("sourceDevices") ?: JSONObject()
                                        val names = next.optJSONObject("sourceNames") ?: JSONObject()
                                        if (choice.first.isEmpty()) { devices.remove(id); names.remove(id) } else { devices.put(id, choice.first); names.put(id, choice.second) }
                                        // JSONObject.put returns the same object, which lets both
                                        // maps be written back in one chained call.
                                        next.put("sourceDevices", devices).put("sourceNames", names)
                                    }
                                    // Choosing a device closes the menu after the draft is
                                    // written.
                                    writeDeviceMenu(deviceMenuOpen, false)
                                }
                            }
                            DropdownMenuItem(text = { Text(choice.second) }, onClick = chooseDevice)
                        }
                    }
                }
            }
        }
        // Import and export sit side by side below the inputs.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The document picker accepts JSON and plain-text files. The result comes back through
            // importLauncher's own callback, not here.
            val importProfile = remember(importLauncher) {
                { importLauncher.launch(arrayOf("application/json", "text/plain")) }
            }
            TextButton(importProfile, enabled = !state.busy) { Text("Import profile") }
            // Export receives the current order, the context and the draft.
            val exportCurrentProfile = remember(draft, order, context) {
                { exportProfile(order, context, draft) }
            }
            TextButton(exportCurrentProfile, enabled = !state.busy) { Text("Export profile") }
        }
        Text(
            "Profiles include your app and input names. Import changes the draft; Save validates and applies it to this TV.",
            color = DaldaNoPalette.muted,
        )
        // The effects row writes one of three fixed values to the draft's "effects" key.
        Title("Effects")
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each value gets its own button, and effectLabel draws the button text from the
            // overrides for that value.
            listOf("auto", "smooth", "full").forEach { effect ->
                val chooseEffect = remember(draft, effect) {
                    { edit(draft) { next -> next.put("effects", effect) } }
                }
                TextButton(chooseEffect, enabled = !state.busy) { effectLabel(overrides, effect) }
            }
        }
        // This line reports the TV's loaded settings, not the draft, and shows only "smooth" or
        // "full". A draft set to "auto" is not reflected here until the TV reports it.
        Text("TV currently uses ${if (current.optBoolean("smooth")) "smooth" else "full"} focus scaling.", color = DaldaNoPalette.muted)
        // Undo is offered only when the TV reports "canUndo" and nothing is running.
        if (!state.busy && current.optBoolean("canUndo")) TextLink("Undo last saved change", onUndo)
    }
    // The report button sits outside the settings block, so a report can be created before TV
    // settings have been read.
    BigButton("Create verification report", onCreateReport, enabled = !state.busy)
    // The checklist appears only after a report exists and is shown beneath the report text.
    state.report?.let {
        Body(it)
        // Each check's text is passed to onCheckResult as its identifier, so renaming a check
        // changes what the caller receives.
        val checks = listOf(
            "Physical remote Home",
            "Wake from standby",
            "Return after reboot",
            "HDMI picture and sound",
            "D-pad from every edge",
            "Debugging closed after use",
        )
        // Each check gets two buttons: Passed sends true and Needs attention sends false, both
        // disabled while busy.
        checks.forEach { check ->
            Text(check, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Both lambdas are keyed on the check and the callback, so each button stays bound
                // to its own check.
                val passed = remember(check, onCheckResult) { { onCheckResult(check, true) } }
                TextButton(passed, enabled = !state.busy) { Text("Passed") } ; val failed = remember(check, onCheckResult) { { onCheckResult(check, false) } }; TextButton(failed, enabled = !state.busy) { Text("Needs attention") } }
        }
        // Sharing passes the current report text together with the context. It is re-remembered
        // whenever the report changes, so the latest report is shared.
        val shareReportLink = remember(context, it) { { shareReport(context, it) } }
        TextLink("Share verification report", shareReportLink)
    }
}


/*
 * Offers small actions for the desktop screen that update profile JSON held in state, reorder
 * items, record picker or folder choices, and share reports or profiles through the system share
 * sheet. Profile edits go through edit on the draft string. Move actions turn a
 * relative step into a target index for moveItem.
 */
// Helpers of the desktop screen: folder assignment, move and remove actions, share intents,
// the effect label, and a JSON string list reader.
private fun setError(state: MutableState<String?>, v: String?) { state.value = v }

private fun pickImage(id: String, launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, pendingImage: MutableState<String?>) {
    // The id is stored before the picker launches, so it is already set when a result comes back.
    pendingImage.value = id
    launcher.launch(arrayOf("image/*"))
}

private fun moveUp(id: String, order: List<String>, savedOrder: List<String>, labels: Map<String, String>, draft: MutableState<String>) {
    // When id is missing, indexOf gives -1, so moveUp passes -2 and moveDown passes 0.
    moveItem(order, savedOrder, labels, draft, id, order.indexOf(id) - 1)
}

private fun moveDown(id: String, order: List<String>, savedOrder: List<String>, labels: Map<String, String>, draft: MutableState<String>) {
    moveItem(order, savedOrder, labels, draft, id, order.indexOf(id) + 1)
}

// Moves the item by an offset relative to the index it had when the action was created.
private fun moveByOffset(id: String, index: Int, order: List<String>, savedOrder: List<String>, labels: Map<String, String>, draft: MutableState<String>, offset: Int) {
    moveItem(order, savedOrder, labels, draft, id, index + offset)
}

private fun resetName(labels: Map<String, String>, id: String, draft: MutableState<String>, nameDraft: MutableState<String>) {
    // Deletes the id's entry only when a "names" object exists, then sets the name draft back to
    // the label, or to empty when there is none.
    edit(draft) { it.optJSONObject("names")?.remove(id) }
    nameDraft.value = labels[id].orEmpty()
}

private fun assignToFolder(scope: ColumnScope, appId: String, folderId: String, draft: MutableState<String>, error: MutableState<String?>, menuOpen: MutableState<Boolean>) {
    // A failed assignment puts its message in error, and the folder menu is closed on success
    // or failure.
    runCatching { edit(draft) { DesktopFolders.assign(it, appId, folderId) } }.onFailure { setError(error, it.message) }
    menuOpen.value = false
}

private fun selectTile(id: String, label: String, selectedId: MutableState<String?>, nameDraft: MutableState<String>) {
    selectedId.value = id
    nameDraft.value = label
}

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

private fun shareReport(context: Context, report: String) {
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report).putExtra(Intent.EXTRA_SUBJECT, "DaldaNo desktop verification"), "Share report"))
}

private fun exportProfile(order: List<String>, context: Context, draft: MutableState<String>) {
    // Parsing builds a new object, so the shared draft text is left unchanged, and "schema"
    // is always overwritten with 2.
    val out = JSONObject(draft.value).put("schema", 2)
    // The order already stored in the profile takes priority over the current list.
    if (!out.has("order")) out.put("order", JSONArray(order))
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, out.toString(2)).putExtra(Intent.EXTRA_SUBJECT, "DaldaNo desktop profile"), "Share profile"))
}

@Composable private fun RowScope.effectLabel(profile: JSONObject, mode: String) {
    // Without an "effects" key the profile counts as "auto", so mode "auto" shows "• Auto".
    val on = profile.optString("effects", "auto") == mode
    Text("${if (on) "• " else ""}${mode.replaceFirstChar { it.uppercase() }}")
}


// Small readers and writers of the organizer's state holders.
private fun setTileWidth(width: MutableFloatState, px: Int) { width.floatValue = px.coerceAtLeast(1).toFloat() }

private fun setTileHeight(height: MutableFloatState, px: Int) { height.floatValue = px.coerceAtLeast(1).toFloat() }

private fun readSelected(selected: MutableState<String?>): String? = selected.value

private fun writeSelected(selected: MutableState<String?>, id: String?) { selected.value = id }

private fun readNameDraft(name: MutableState<String>): String = name.value

private fun writeNameDraft(name: MutableState<String>, value: String) { name.value = value }

private fun readFolderMenu(open: MutableState<Boolean>): Boolean = open.value

private fun writeFolderMenu(open: MutableState<Boolean>, value: Boolean) { open.value = value }

private fun readSourceMenu(open: MutableState<Boolean>): Boolean = open.value

private fun writeSourceMenu(open: MutableState<Boolean>, value: Boolean) { open.value = value }

private fun readDeviceMenu(open: MutableState<Boolean>): Boolean = open.value

private fun writeDeviceMenu(open: MutableState<Boolean>, value: Boolean) { open.value = value }

// Moves a tile dragged from index to target within the order and writes it to the draft.
private fun moveTile(id: String, index: Int, order: List<String>, originalOrder: List<String>, defaultNames: Map<String, String>, draft: MutableState<String>, target: Int) {
    if (target != index) moveItem(order, originalOrder, defaultNames, draft, id, target)
}

// The slot a drag reaches in the two-wide grid, counted in whole tiles and kept inside the list.
private fun targetTileIndex(currentIndex: Int, totalCount: Int, tileWidthPx: Float, tileHeightPx: Float, dragAmountXPx: Float, dragAmountYPx: Float): Int {
    val step = (dragAmountXPx / tileWidthPx).roundToInt() + (dragAmountYPx / tileHeightPx).roundToInt() * 2
    return (currentIndex + step).coerceIn(0, (totalCount - 1).coerceAtLeast(0))
}

@Composable
private fun ExitDialogTitle() {
    Text("Discard unsaved changes?")
}

@Composable
private fun NewFolderDialogTitle() {
    Text("New folder")
}
