/*
 * Offers small actions for the desktop screen that update profile JSON held in state, reorder
 * items, record picker or folder choices, and share reports or profiles through the system share
 * sheet. Profile edits go through editProfile on the profileSeed string. Move actions turn a
 * relative step into a target index for moveItem.
 */
package com.daldano.mobile.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daldano.mobile.data.DesktopFolders
import org.json.JSONArray
import org.json.JSONObject

// Helpers of the desktop screen: folder assignment, move and remove actions, share intents,
// the effect label, and a JSON string list reader.
private fun setError(state: MutableState<String?>, v: String?) { state.value = v }

private fun <O> requestImage(uri: String, launcher: ManagedActivityResultLauncher<Array<String>, O>, imageUri: MutableState<String>) {
    // The uri is stored before the picker launches, so it is already set when a result comes back.
    imageUri.value = uri
    launcher.launch(arrayOf("image/*"))
}

private fun moveUp(id: String, desktops: List<String>, order: List<String>, labels: Map<String, String>, error: MutableState<String>) {
    // When id is missing, indexOf gives -1, so moveUp passes -2 and moveDown passes 0.
    moveItem(desktops, order, labels, error, id, desktops.indexOf(id) - 1)
}

private fun moveDown(id: String, desktops: List<String>, order: List<String>, labels: Map<String, String>, error: MutableState<String>) {
    moveItem(desktops, order, labels, error, id, desktops.indexOf(id) + 1)
}

// Moves the item by an offset relative to the index it had when the action was created.
private fun moveByOffset(id: String, index: Int, desktops: List<String>, order: List<String>, labels: Map<String, String>, error: MutableState<String>, offset: Int) {
    moveItem(desktops, order, labels, error, id, index + offset)
}

private fun removeName(id: String, labels: Map<String, String>, profileSeed: MutableState<String>, alias: MutableState<String>) {
    // Deletes the id's entry only when a "names" object exists, then sets the alias back to the
    // label, or to empty when there is none.
    editProfile(profileSeed) { it.optJSONObject("names")?.remove(id) }
    alias.value = labels[id].orEmpty()
}

private fun assignFolder(value: String, id: String, profileSeed: MutableState<String>, error: MutableState<String?>, manageFolders: MutableState<Boolean>) {
    // A failed assignment puts its message in error, and the folder manager is closed on success
    // or failure.
    runCatching { editProfile(profileSeed) { DesktopFolders.assign(it, value, id) } }.onFailure { setError(error, it.message) }
    manageFolders.value = false
}

private fun setDisplayNameAndAlias(name: String, nextAlias: String, displayName: MutableState<String>, alias: MutableState<String>) {
    displayName.value = name
    alias.value = nextAlias
}

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { getString(it) }

private fun shareReport(context: Context, report: String) {
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report).putExtra(Intent.EXTRA_SUBJECT, "DaldaNo desktop verification"), "Share report"))
}

private fun shareProfile(order: List<String>, context: Context, profileSeed: MutableState<String>) {
    // Parsing builds a new object, so the shared profileSeed text is left unchanged, and "schema"
    // is always overwritten with 2.
    val out = JSONObject(profileSeed.value).put("schema", 2)
    // The order already stored in the profile takes priority over the current list.
    if (!out.has("order")) out.put("order", JSONArray(order))
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, out.toString(2)).putExtra(Intent.EXTRA_SUBJECT, "DaldaNo desktop profile"), "Share profile"))
}

@Composable private fun Effect(profile: JSONObject, mode: String, scope: RowScope) {
    // Without an "effects" key the profile counts as "auto", so mode "auto" shows "• Auto".
    val on = profile.optString("effects", "auto") == mode
    Text("${if (on) "• " else ""}${mode.replaceFirstChar { it.uppercase() }}")
}
