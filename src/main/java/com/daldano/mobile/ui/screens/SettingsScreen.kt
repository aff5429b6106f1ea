/*
 * Renders the settings screen as a vertical stack of cards: language choice, update status and
 * actions, optional analytics and test-traffic switches, a privacy dialog and feedback. Lasting
 * state lives with the caller. The screen reads the update status and the two analytics flags as
 * parameters and reports each user choice back through callbacks. It owns only whether the privacy
 * dialog is open and local mirrors of the two switches, which keep each toggle responsive until
 * the caller passes a new flag. Language comes from composition locals rather than parameters, so
 * the surrounding tree must provide both the current language and its setter.
 */
package com.daldano.mobile.ui.screens

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.daldano.mobile.BuildConfig
import com.daldano.mobile.data.Analytics
import com.daldano.mobile.data.UpdateInfo
import com.daldano.mobile.data.UpdateStatus
import com.daldano.mobile.ui.AppLanguage
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.CardBox
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.LocalAppLanguage
import com.daldano.mobile.ui.LocalChangeLanguage
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.SafetyBanner
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar

/**
 * Only update, onBack, onCheck and onOpenUrl are required; the rest default to no-ops or false,
 * and analyticsAvailable defaults to Analytics.configured, so both analytics cards disappear when
 * that is false unless a caller overrides it.
 */
@Composable
fun SettingsScreen(
    update: UpdateStatus,
    onBack: () -> Unit,
    onCheck: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onFeedback: () -> Unit = {},
    analyticsEnabled: Boolean = false,
    testTraffic: Boolean = false,
    onTestTrafficChanged: (Boolean) -> Unit = {},
    onAnalyticsChanged: (Boolean) -> Unit = {},
    analyticsAvailable: Boolean = Analytics.configured,
    onDownloadUpdate: (UpdateInfo) -> Unit = {},
) {
    // Routes the system back gesture to the same onBack as the top bar's Back action, so both
    // leave the screen the same way.
    BackHandler(onBack = onBack)
    // Held with remember for this composition; set true only by the Privacy and data link and set
    // false again by dismissing the dialog or pressing Close.
    var showPrivacy by remember { mutableStateOf(false) }
    if (showPrivacy) {
        AlertDialog(
            onDismissRequest = { showPrivacy = false },
            title = { Text("Privacy and data") },
            text = {
                Text(
                    "Usage statistics are off by default. After you manually turn them on, low‑volume events send this app's local factory MAC address when Android can read it, a random installation ID, fixed page names, fixed guide, manager and utility actions, category/results counts, diagnostic numeric values, app version, anonymous session ID, timing, foreground duration and failure categories—with no program, channel, movie, movie title, search text, source address or URL.\n\nThe server converts the MAC to a keyed hash and uses that hash to recognize the device prior to v3.7.3 and after reinstalling; it does not store or display the raw MAC. On newer Android systems where MAC access is unavailable, installations are grouped by installation ID instead. Use fixed reports only and mark physical test devices as test traffic. A MAC can link data across installations, so distribute analytics to public users only after lawful notice and consent. Disabling stops further sending, does not remove historical events or reverse an account recorded before this option existed, and resets this installation's random identifier.\n\nDiagnostic details are used only for reliability analysis, are not shown to the public, and limit access with an administrator secret.\n\nEvents wait on the device while offline. Update checks contact GitHub only when checking or installing. Analytics are sent only to this app's configured analytics endpoint—not the IPTV source. Channel URLs, playlists, guide data, player errors, logs and other content are not sent to the app's servers."
                )
            },
            confirmButton = {
                TextButton(onClick = { showPrivacy = false }) {
                    Text("Close")
                }
            },
        )
    }
    // The selected radio button follows whatever value the provider holds; tapping a row calls the
    // setter, and the new selection appears when the provider's value changes and the screen
    // recomposes, not through any state kept here.
    val language = LocalAppLanguage.current
    val setLanguage = LocalChangeLanguage.current
    ScreenFrame(
        header = { TopBar("Back", onBack, null, false) },
    ) {
        Title("Settings")
        CardBox {
            AppText("Language", color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            // Each pair maps an AppLanguage value to a label written in that language itself,
            // which is why each label is drawn with translate = false.
            listOf(
                AppLanguage.ENGLISH to "English",
                AppLanguage.CHINESE to "简体中文",
            ).forEach { (value, label) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.RadioButton) {
                            setLanguage(value)
                        }
                        .heightIn(min = 56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onClick = null the radio button takes no clicks of its own; the whole
                    // row's clickable with Role.RadioButton handles selection, so the full-width
                    // row of at least 56dp is the touch target and accessibility sees one radio
                    // control per row.
                    RadioButton(selected = language == value, onClick = null)
                    Spacer(Modifier.width(12.dp))
                    AppText(label, color = DaldaNoPalette.ink, translate = false)
                }
            }
            AppText(
                "Changes take effect immediately and are saved on this phone.",
                color = DaldaNoPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Updates
        CardBox {
            AppText("Updates", color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(12.dp))
            AppText("Current version", color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyMedium)
            AppText(BuildConfig.VERSION_NAME, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleLarge, translate = false)
            Spacer(Modifier.height(16.dp))
            // While a check runs, the button is disabled and relabelled, so this button cannot
            // start another call to onCheck until the status leaves Checking.
            val checking = update is UpdateStatus.Checking
            BigButton(
                if (checking) "Checking for updates…" else "Check for updates",
                enabled = !checking,
                onClick = onCheck,
            )
            // Checking, and any status not named here, falls into the empty else branch and shows
            // nothing between the button and the website link.
            when (update) {
                UpdateStatus.Current -> SafetyBanner("You're up to date")
                UpdateStatus.Failed -> Note("Could not check for updates. Try again later.")
                UpdateStatus.Unconfigured -> Note("Automatic update service is not configured yet. Visit the official website for downloads.")
                is UpdateStatus.Available -> {
                    SafetyBanner("A newer version is available: ${update.info.version}")
                    // The update's minimum SDK is compared with the running device: with minSdk 34
                    // on a device at SDK_INT 33, 34 > 33, so only the note appears and no download
                    // link is offered; at SDK_INT 34 or higher the link is shown. Tapping that
                    // link hands the UpdateInfo to onDownloadUpdate when it is installable and
                    // otherwise opens the official website through onOpenUrl.
                    if (update.info.minSdk > Build.VERSION.SDK_INT) {
                        Note("This update requires a newer Android version.")
                    } else TextLink(
                        "Download update",
                        onClick = {
                            if (update.info.installable) onDownloadUpdate(update.info)
                            else onOpenUrl("https://www.official-site.example")
                        },
                    )
                }
                else -> {}
            }
            // Shown for every update status, so the website stays reachable even when a check
            // fails or the update service is unconfigured.
            TextLink("Official website") { onOpenUrl("https://www.official-site.example") }
        }

        if (analyticsAvailable) CardBox {
            // Local mirror keyed on analyticsEnabled: flipping the switch updates the mirror at
            // once and notifies the caller, and when the caller later passes a different
            // analyticsEnabled, remember drops the mirror and restarts from the new value.
            var enabled by remember(analyticsEnabled) { mutableStateOf(analyticsEnabled) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppText("Usage statistics", Modifier.weight(1f), color = DaldaNoPalette.ink)
                Switch(checked = enabled, onCheckedChange = { value -> enabled = value; onAnalyticsChanged(value) })
            }
            AppText(
                "Off by default; enable again for this revised collection. Sends the local factory MAC when accessible, a random installation ID, fixed pages/actions, version, sessions and foreground time. The server deduplicates by a keyed MAC hash, falling back to installation ID, and does not store or display raw MACs. No app names or input text. A MAC can link reinstalls. Disabling clears pending events and resets the installation ID, but does not remove historical links. Mark physical test devices as test traffic.",
                color = DaldaNoPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Gated by the same analyticsAvailable flag as the statistics card but not by the
        // statistics switch, so test marking can be changed while statistics are off.
        if (analyticsAvailable) CardBox {
            // Same keyed-mirror pattern as the statistics switch, reset from testTraffic whenever
            // the caller passes a different value.
            var test by remember(testTraffic) { mutableStateOf(testTraffic) }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                AppText("Mark future reports as test traffic", Modifier.weight(1f), color = DaldaNoPalette.ink)
                Switch(checked = test, onCheckedChange = { value -> test = value; onTestTrafficChanged(value) })
            }
        }

        // Only sets the flag that shows the AlertDialog at the top of this function; the privacy
        // text lives in that dialog.
        CardBox { TextLink("Privacy and data") { showPrivacy = true } }
        CardBox {
            // onFeedback defaults to an empty lambda, so this link does nothing unless the caller
            // supplies a handler.
            TextLink("Feedback", onClick = onFeedback)
            AppText(
                "Share a problem or suggestion.",
                color = DaldaNoPalette.muted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
