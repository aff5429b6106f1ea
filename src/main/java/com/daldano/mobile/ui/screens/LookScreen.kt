/*
 * Shows a screen where the user picks a home-screen look from a two-column grid of looks plus a
 * final "Your photo" tile, and reports the choice through callbacks. LookState drives the display:
 * current marks the selected tile, applying marks the tile in progress and disables every tile and
 * the Done button, and message shows a success chip or a note. A look tile calls onApplyLook
 * directly. The photo tile launches the system image picker, whose result becomes a PickedFile
 * passed to onApplyPhoto. LookCard decodes each look's preview from assets and dims it with a
 * spinner while that look is applying.
 */
package com.daldano.mobile.ui.screens

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.daldano.mobile.LookId
import com.daldano.mobile.LookState
import com.daldano.mobile.PickedFile
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.ChoiceCard
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.InfoChip
import com.daldano.mobile.ui.MoreInfo
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.InfoSheetBlock
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar

@Composable
fun LookScreen(
    look: LookState,
    onClose: () -> Unit,
    onApplyLook: (LookId) -> Unit,
    onApplyPhoto: (PickedFile) -> Unit
) {
    // The photo picker hands back a content Uri. Wrap it as a PickedFile that
    // opens the stream only when it's actually read.
    val ctx = LocalContext.current
    val resolver = ctx.contentResolver
    // Keyed on onApplyPhoto and resolver, so the result callback handed to the launcher is rebuilt
    // only when one of them changes; a null uri, as when the picker is cancelled, does nothing.
    val photoPicked = remember(onApplyPhoto, resolver) {
        { uri: Uri? ->
            if (uri != null) {
                // Fallback metadata: if the query throws, returns null, has no row, or lacks the
                // columns or has nulls in them, the photo is still passed on as "photo" with size
                // 0.
                var name = "photo"
                var size = 0L
                // Any exception from the metadata query is dropped here, so a failed lookup never
                // stops the photo from being applied.
                runCatching {
                    resolver.query(
                        uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
                    )?.use { c ->
                        if (c.moveToFirst()) {
                            // getColumnIndex returns -1 for a column the provider does not supply,
                            // which is why both indexes are checked against 0 before reading.
                            val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            val si = c.getColumnIndex(OpenableColumns.SIZE)
                            if (ni >= 0 && !c.isNull(ni)) name = c.getString(ni) ?: name
                            if (si >= 0 && !c.isNull(si)) size = c.getLong(si)
                        }
                    }
                }
                onApplyPhoto(
                    PickedFile(name, size) {
                        resolver.openInputStream(uri) ?: error("can't open")
                    }
                )
            }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), photoPicked)
    // True while any look, the photo included, is being applied; it locks every tile and the Done
    // button.
    val busy = look.applying != null

    ScreenFrame(
        header = { TopBar("Home screen", onClose, null) },
        footer = { BigButton("Done", onClose, enabled = !busy) }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("Pick a look", Modifier.weight(1f))
            MoreInfo("Looks") { InfoSheetBlock("How looks work", "How looks work", "Looks are the backgrounds and colors your TV shows while it is on the home screen or asleep. Pick one to change it. A photo of yours is made TV-sized and used in the same way.") }
        }
        look.message?.let { msg ->
            if (msg.ok) InfoChip(Icons.Rounded.CheckCircle, msg.message) else Note(msg.message)
        }

        // The photo tile counts as selected when current holds the literal "photo", the same way
        // look tiles compare current against their id.
        val photoSelected = look.current == "photo"
        // The trailing null is a marker for the photo tile, placed after all LookId values in
        // their declared order. With 4 looks there are 5 cells, and chunked(2) gives rows of 2, 2
        // and 1.
        val cells = LookId.values().toList() + listOf<LookId?>(null)
        for (row in cells.chunked(2)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (item in row) {
                    // Each cell takes weight 1, so two cells split the row evenly.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        if (item != null) {
                            LookCard(
                                id = item,
                                selected = look.current == item.id,
                                busy = look.applying == item.id,
                                enabled = !busy
                            ) { onApplyLook(item) }
                        } else {
                            ChoiceCard(
                                title = "Your photo",
                                selected = photoSelected,
                                enabled = !busy,
                                onClick = {
                                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                }
                            ) {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(16f / 9f)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(DaldaNoPalette.blueSoft),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The photo tile shows a spinner instead of its add icon only
                                    // while applying equals "photo".
                                    if (look.applying == "photo") Spinner(26.dp) else Icon(
                                        Icons.Rounded.AddPhotoAlternate, "Add your photo",
                                        Modifier.size(36.dp), tint = DaldaNoPalette.blue
                                    )
                                }
                            }
                        }
                    }
                }
                // A last row with only one cell gets a weighted Spacer, so that cell keeps half
                // the width instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // Status text appears only for the photo, the one case where the image is made TV-sized
        // before it is sent.
        if (look.applying == "photo") {
            AppText(
                "Making it TV-sized and sending…",
                color = DaldaNoPalette.ink,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun LookCard(id: LookId, selected: Boolean, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Decoded once per look id. A missing or unreadable asset gives null, and decodeStream can
    // also return null, so the card then shows only its ink background.
    val bitmap = remember(id) {
        runCatching {
            ctx.assets.open("themes/${id.id}/screenshot.jpg").use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
    }
    ChoiceCard(id.title, selected, onClick, enabled = enabled, content = {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(DaldaNoPalette.ink),
            contentAlignment = Alignment.TopStart
        ) {
            if (bitmap != null) {
                Image(
                    bitmap.asImageBitmap(), "${id.title} look",
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                    contentScale = ContentScale.Crop
                )
            }
            // matchParentSize lets the dimming layer cover the preview without changing the Box's
            // measured size.
            if (busy) {
                Box(
                    Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center
                ) { Spinner(26.dp, color = Color(0xFF14213A)) }
            }
        }
    })
}
