/*
 * Builds the feedback screens: a link that asks app-wide actions to open a bug report for a page,
 * a bottom sheet where the user picks a kind, writes a message, optionally adds an email, the log
 * and a screenshot, then sends, and a dialog around a share card. The sheet keeps its form in
 * composition state. It passes a FeedbackDraft and the log flag to the caller's suspend onSend,
 * whose Boolean result moves a string status from sending to sent or failed. The dialog holds no
 * state, and each of its buttons just calls the matching callback.
 */
package com.daldano.mobile.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.daldano.mobile.data.FeedbackDraft
import com.daldano.mobile.data.FeedbackKind
import kotlinx.coroutines.launch

/**
 * Composables read this to reach app-wide actions. When no provider sits above the reader, the
 * lambda builds a fresh AppActions, so the read still returns an instance. Because the local is
 * static, providing a new value recomposes the whole subtree below the provider, not only the
 * readers.
 */
internal val LocalAppActions = staticCompositionLocalOf { AppActions() }


@Composable
fun ReportProblemLink(page: String) {
    val actions = LocalAppActions.current
    // Always opens the BUG kind and carries the caller's page into the request, which the sheet
    // later copies into the draft.
    TextLink("Report a problem", onClick = { actions.feedback(FeedbackRequest(FeedbackKind.BUG, page)) })
}

/** "Report a problem" / "Tell us what you liked". One sheet, four ways in. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackSheet(
    request: FeedbackRequest,
    onSend: suspend (FeedbackDraft, Boolean) -> Boolean,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // These are seeded from the request only once. rememberSaveable keeps the user's edits across
    // recreation, and a later change to request does not reset them.
    var kind by rememberSaveable { mutableStateOf(request.kind) }
    var message by rememberSaveable { mutableStateOf(request.prefill) }
    var email by rememberSaveable { mutableStateOf("") }
    // Ticked by default for bug reports.
    var includeLog by rememberSaveable { mutableStateOf(request.kind == FeedbackKind.BUG) }
    // The byte array is held with plain remember, so it is lost when the activity is recreated,
    // while the saveable fields around it survive.
    var shot by remember { mutableStateOf<ByteArray?>(null) }
    // Only "sending" disables Send, "sent" swaps in the thank-you view and "failed" shows the
    // retry note. Any other value behaves like "idle".
    // A send doesn't outlive the sheet's scope, so a recreated sheet restores "sending" as "idle".
    var sent by rememberSaveable(stateSaver = Saver({ if (it == "sending") "idle" else it }, { it })) {
        mutableStateOf("idle") // idle|sending|sent|failed
    }

    // The uri is null when the picker closes without a choice, and then nothing changes. Otherwise
    // pickScreenshot runs in the sheet's scope, and its callback stores the bytes in shot.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) scope.launch { pickScreenshot(ctx, uri) { shot = it } } }

    // skipPartiallyExpanded opens the sheet fully, so the form never rests half hidden.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = DaldaNoPalette.card,
    ) {
        // Padding comes after verticalScroll, so it sits inside the scrolled content.
        // navigationBarsPadding lifts the last line above the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Once a send succeeds, this branch replaces the whole form.
            if (sent == "sent") {
                HeroMascot(height = 120.dp, mood = Mood.HAPPY)
                Title("Thank you!", align = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
                // The wording follows whether the log went with the message.
                Body(
                    if (includeLog)
                        "Your message and log are with us. Each real TV log helps make DaldaNo " +
                            "safer for everyone."
                    else "Your message is with us. It really helps.",
                    align = TextAlign.Center,
                )
                BigButton("Done", onDismiss)
                // Ending the Column lambda here keeps the form below from being composed after a
                // successful send.
                return@Column
            }

            Title("Tell us how it went")

            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Iterating entries gives every enum value a chip. A new kind also needs a branch
                // in the placeholder when below, because that expression must be exhaustive.
                FeedbackKind.entries.forEach { k ->
                    Chip(
                        text = k.label,
                        selected = k == kind,
                        onClick = {
                            kind = k
                            // Picking a bug report ticks the log.
                            if (k == FeedbackKind.BUG) includeLog = true
                        },
                    )
                }
            }

            // Choosing a non-BUG kind later leaves includeLog as it was, since only BUG forces it
            // on.
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 130.dp),
                placeholder = {
                    AppText(
                        when (kind) {
                            FeedbackKind.BUG -> "What happened? Which step were you on?"
                            FeedbackKind.PRAISE -> "What did you like?"
                            FeedbackKind.FEATURE -> "What would make DaldaNo better?"
                            FeedbackKind.QUESTION -> "What would you like to know?"
                        },
                    )
                },
                shape = RoundedCornerShape(16.dp),
            )

            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { AppText("Your email, if you'd like an answer") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                shape = RoundedCornerShape(16.dp),
            )

            // The whole row is the tap target and toggles includeLog. TickBox only draws the
            // current state.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.Checkbox) { includeLog = !includeLog }
                    .padding(vertical = 6.dp),
            ) {
                TickBox(includeLog)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the two texts the width left after the box and spacer, so long
                // lines wrap instead of pushing the row wider.
                Column(Modifier.weight(1f)) {
                    AppText("Include the DaldaNo log", style = MaterialTheme.typography.titleMedium,
                        color = DaldaNoPalette.ink)
                    AppText(
                        "What DaldaNo did on your TV. Serial numbers, Wi-Fi names and IP " +
                            "addresses are removed.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = DaldaNoPalette.muted,
                    )
                }
            }

            // "Remove" below sets shot back to null, which brings this link back.
            if (shot == null) {
                TextLink("+ Attach a screenshot (optional)", onClick = {
                    picker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                })
            } else {
                // Text with weight(1f) pushes the Remove link to the row's end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Check(DaldaNoPalette.green, 22.dp)
                    Spacer(Modifier.width(8.dp))
                    AppText("Screenshot attached", modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        color = DaldaNoPalette.greenInk)
                    TextLink("Remove", onClick = { shot = null },
                        color = DaldaNoPalette.muted)
                }
            }

            if (sent == "failed") {
                Note(
                    if ("https://feedback.example/tv/feedback".isBlank())
                        "DaldaNo feedback service is not configured yet. " +
                            "Your message is still here; use Share logs to export a report."
                    else
                        "That didn't send. Check your internet and try again; " +
                            "your message is still here.",
                )
            }

            // Send is disabled while a request is in flight or the message is empty or only
            // whitespace. After a failure it is enabled again, and the same fields are sent on
            // retry.
            val sending = sent == "sending"
            BigButton(
                text = if (sending) "Sending…" else "Send",
                enabled = message.isNotBlank() && !sending,
                onClick = {
                    sent = "sending"
                    scope.launch {
                        // The draft captures the field values at tap time, and shot is null when
                        // nothing is attached. The coroutine lives in rememberCoroutineScope, so
                        // if the sheet leaves composition it is cancelled and the status is never
                        // updated.
                        val ok = onSend(
                            FeedbackDraft(kind, message, email, request.page, screenshot = shot),
                            includeLog,
                        )
                        sent = if (ok) "sent" else "failed"
                    }
                },
            )

            AppText(
                "Your phone model, Android version and DaldaNo version are sent with your " +
                    "message. Screenshots are deleted after 30 days.",
                style = MaterialTheme.typography.bodySmall,
                color = DaldaNoPalette.muted,
            )
        }
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A corner radius of 999.dp is clamped to half the chip's size, which gives a pill shape.
    // Clipping before the background and border keeps both inside that shape. Padding after
    // clickable makes the whole padded area tappable, at least 40.dp high. The RadioButton role
    // matches one kind being selected at a time.
    AppText(
        text,
        style = MaterialTheme.typography.titleSmall,
        color = if (selected) Color.White else DaldaNoPalette.ink,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) DaldaNoPalette.blue else DaldaNoPalette.blueSoft)
            .border(2.dp, if (selected) DaldaNoPalette.ink else Color.Transparent, RoundedCornerShape(999.dp))
            .clickable(role = Role.RadioButton, onClick = onClick)
            .heightIn(min = 40.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** Dialog showing the share card, with share, website and feedback actions. */
@Composable
fun ShareCardDialog(
    card: Bitmap,
    onShare: () -> Unit,
    onStar: () -> Unit,
    onTellUs: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog closes only through onDismiss, so the caller decides when it disappears.
    Dialog(onDismissRequest = onDismiss) {
        // Scrolling lets a tall card and the buttons fit on short screens.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(28.dp))
                .background(DaldaNoPalette.card)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // FillWidth scales the bitmap to the column width while keeping its aspect ratio, and
            // the same 18.dp shape is used for both clip and border so they line up.
            Image(
                bitmap = card.asImageBitmap(),
                contentDescription = "Your DaldaNo card: how many apps you turned off.",
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .border(2.dp, DaldaNoPalette.ink, RoundedCornerShape(18.dp)),
            )
            Body(
                "Show your friends how you tidied your TV. DaldaNo is free, so sharing " +
                    "is how people find it.",
                align = TextAlign.Center,
            )
            BigButton("Share my card", onClick = onShare, color = DaldaNoPalette.blue)
            // onStar is wired to the website button as the caller passes it. The trailing lambda
            // puts a star glyph in the button's content.
            BigButton("Visit official website", onClick = onStar,
                color = Color.White, contentColor = DaldaNoPalette.ink) {
                AppText("★")
            }
            // "Tell us what you liked" calls onTellUs, and "Not now" reuses onDismiss, so it
            // closes the dialog the same way a tap outside it does.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top) {
                TextLink("Tell us what you liked", onClick = onTellUs)
                TextLink("Not now", onClick = onDismiss,
                    color = DaldaNoPalette.muted)
            }
        }
    }
}
