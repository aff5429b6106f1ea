/*
 * Helpers for a desktop editing screen that keeps the layout as JSON text in a MutableState and
 * changes it only by parsing, editing and re-serializing it through edit. Reordering, folder
 * creation and saving all read or write that shared text. Leaving goes through close, and the
 * dialog buttons only flip flags such as editorOpen.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daldano.mobile.data.DesktopFolders
import com.daldano.mobile.data.DesktopState
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.GenIcons
import com.daldano.mobile.ui.TextLink
import org.json.JSONArray
import org.json.JSONObject

// Leaving with unsaved changes asks for confirmation instead of going back right away.
private fun close(state: DesktopState, hasChanges: Boolean, onHome: () -> Unit, setShowLeaveConfirm: MutableState<Boolean>) {
    // While state.busy is true a click does nothing: it neither navigates nor opens the dialog.
    if (!state.busy) if (hasChanges) setShowLeaveConfirm.value = true else onHome()
}

@Composable
private fun CancelButton(onLeave: () -> Unit) {
    TextButton(onClick = onLeave) { Text("Discard changes") }
}

@Composable
private fun CancelDialogButton(editorOpen: MutableState<Boolean>) {
    TextButton(onClick = remember { { editorOpen.value = false } }) { Text("Keep editing") }
}

// Parses the desktop JSON, lets the block change it and writes it back to the state.
private fun edit(jsonText: MutableState<String>, block: (JSONObject) -> Unit) {
    // Malformed text makes this constructor throw before block runs, so jsonText stays unchanged.
    val o = JSONObject(jsonText.value)
    block(o)
    jsonText.value = o.toString()
}

private fun move(
    order: List<String>,
    apps: List<String>,
    folderApps: Map<String, String>,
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
    // Apps outside any folder are put back near their position in the app list.
    for (id in apps.filter { !folderApps.containsKey(it) && !DesktopFolders.isFolder(it) }) {
        // Each index is capped at the current size; with apps [x, y] and next [a], x goes to 0 and
        // y to min(1, 2) = 1.
        next.add(apps.indexOf(id).coerceAtMost(next.size), id)
    }
    edit(jsonText) { it.put("order", JSONArray(next)) }
}

@Composable
private fun NameField(folderName: MutableState<String>) {
    OutlinedTextField(
        value = folderName.value,
        onValueChange = remember { { value: String -> folderName.value = value.take(60) } },
        label = { Text("Folder name") },
        singleLine = true)
}

@Composable
private fun VerifyButton(
    jsonText: MutableState<String>,
    createdFolderId: MutableState<String>,
    trimmedFolderName: MutableState<String>,
    folderName: MutableState<String>,
    editorOpen: MutableState<Boolean>,
    error: MutableState<String?>
) {
    TextButton(
        onClick = remember(jsonText, createdFolderId, trimmedFolderName) { {
            runCatching {
                edit(jsonText) { o ->
                    val id = DesktopFolders.create(o, folderName.value)
                    // The id is stored before the JSON is written back, and only if create returns
                    // without throwing.
                    createdFolderId.value = id
                }
                // If anything above throws, this and the closing are skipped, the message goes to
                // error and the editor stays open.
                trimmedFolderName.value = folderName.value.trim()
                editorOpen.value = false
            }.onFailure { error.value = it.message }
        } },
        enabled = !folderName.value.isBlank(),
        content = {Text("Use as tile")},
    )
}

@Composable
private fun CancelEditorButton(editorOpen: MutableState<Boolean>) {
    TextButton(onClick = remember { { editorOpen.value = false } }) {Text("Cancel")}
}

@Composable
private fun MyTvLink(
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
    TextLink("My TV", onClick, icon = GenIcons.back)
}

@Composable
private fun ColumnScope.SaveSection(desktop: JSONObject?, jsonText: MutableState<String>, appIds: List<String>, onSave: (String) -> Unit, state: DesktopState) {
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
