/*
 * Draws the ad-blocking screen from one AdsState snapshot and reports taps through callbacks
 * without changing any state itself. The provider read from s.dns decides the bottom bar: no
 * button while loading or unsupported, a turn-off button while a provider is set, and a turn-on
 * button otherwise. The body renders top to bottom but stops early for an unsupported TV or while
 * loading. Every block request made here starts with allowReplace = false, and only the "Replace
 * it" button in the confirmation panel sends true.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daldano.core.ops.AdBlockProvider
import com.daldano.mobile.AdsState
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.CardBox
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.SafetyBanner
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar

/**
 * Screen for turning DNS-based ad blocking on the TV on and off.
 */
@Composable
fun AdBlockScreen(
    s: AdsState,
    tvName: String?,
    onBlock: (AdBlockProvider, allowReplace: Boolean) -> Unit,
    onUnblock: () -> Unit,
    onCancelReplace: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit = {},
) {
    // A null provider means blocking is off, whether because s.dns is null or because it has no
    // provider, and both the bottom bar and the family link branch on it.
    val provider = s.dns?.provider
    ScreenFrame(
        topBar = { TopBar("返回首页", onBack, tvName) },
        bottomBar = {
            when {
                // Loading and unsupported are checked before provider, so no button appears in
                // those states even if a provider is still present in the snapshot.
                s.loading || !s.supported -> {}
                provider != null -> {
                    BigButton(
                        label = if (s.busy) "Turning off…" else "关闭广告过滤",
                        onClick = onUnblock,
                        container = DaldaNoPalette.grey,
                        content = DaldaNoPalette.ink,
                        enabled = !s.busy && s.dns != null,
                    )
                }
                else -> {
                    // This branch also covers s.dns == null, where the button is shown but
                    // disabled by its enabled check.
                    BigButton(
                        label = if (s.busy) "Turning on…" else "Block ads and trackers",
                        onClick = { onBlock(AdBlockProvider.ADS, false) },
                        container = DaldaNoPalette.green,
                        enabled = !s.busy && s.dns != null,
                    )
                }
            }
        },
    ) {
        Title("广告过滤")

        // The spinner comes before the message block, so a result message can still show while
        // loading.
        if (s.loading) {
            Row(
                Modifier.padding(vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spinner(size = 26.dp)
                Spacer(Modifier.width(12.dp))
                AppText("正在检查电视…", color = DaldaNoPalette.muted,
                    style = MaterialTheme.typography.bodyLarge)
            }
        }

        s.message?.let {
            // message.ok picks the style: the safety banner when true, the red note when false.
            if (it.ok) SafetyBanner(it.message)
            else Note(it.message, background = DaldaNoPalette.redSoft, border = DaldaNoPalette.red)
        }

        if (!s.supported) {
            Note("This TV is too old for ad blocking. It needs Android 9 or newer.")
            // Returning from the ScreenFrame content lambda skips everything below, leaving only
            // the title, the spinner if loading, the message and this note.
            return@ScreenFrame
        }

        // While loading, the content stops after the spinner and message, and the bottom bar is
        // empty as well.
        if (s.loading) return@ScreenFrame

        // Once loading has finished, a null dns means the settings could not be read, so a retry
        // link is offered and both block actions stay unavailable.
        if (s.dns == null) {
            TextLink("重新读取设置", onRetry)
        }

        provider?.let { SafetyBanner("Ad blocking is on (${it.blurb}).") }

        s.dns?.let { dns ->
            if (dns.someoneElses) {
                Note(
                    "This TV already uses its own Private DNS (${dns.host}). " +
                        "Turning this on replaces it, and turning it off puts it back."
                )
            }
        }

        // confirmReplace carries the provider of the pending request, and "Replace it" sends that
        // same provider back with allowReplace = true. "Keep it" only calls onCancelReplace.
        s.confirmReplace?.let { replacing ->
            Outline {
                AppText("Replace the DNS this TV already uses?",
                    color = DaldaNoPalette.ink,
                    style = MaterialTheme.typography.titleMedium)
                Row(Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    BigButton("Replace it", { onBlock(replacing, true) },
                        modifier = Modifier.weight(1f),
                        container = DaldaNoPalette.green)
                    BigButton("Keep it", onCancelReplace,
                        modifier = Modifier.weight(1f),
                        container = DaldaNoPalette.grey,
                        content = DaldaNoPalette.ink)
                }
            }
        }

        // These cards render on every pass that gets past the early returns, whether blocking is
        // on or off.
        CardBox(content = blockedContentCard)
        CardBox(content = unblockedContentCard)
        CardBox(background = DaldaNoPalette.greenSoft, content = {
            WalkthroughCard(
                "1", "Still ads after turning it on?",
                "Force-stop YouTube or your streaming service and open it again. " +
                    "A website outside your own Wi-Fi ignores this."
            )
        })
        CardBox(background = DaldaNoPalette.amber, content = {
            WalkthroughCard(
                "2", "A free app won't load everything?",
                "Some apps pay for their work with ads, and need them to " +
                    "open. Turning it off for that app fixes it."
            )
        })

        Body(
            "A few free apps may stop working if they need their ads to load. " +
                "Turn it off any time.",
            color = DaldaNoPalette.muted,
        )

        // Only offered while blocking is off, idle and the DNS settings were read; it also starts
        // with allowReplace = false, so it goes through the same replace confirmation.
        if (provider == null && !s.busy && s.dns != null) {
            Column(Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                AppText("Also block adult sites?",
                    color = DaldaNoPalette.muted,
                    style = MaterialTheme.typography.bodyMedium)
                // This requests the FAMILY provider instead of ADS, through the same onBlock path
                // as the bottom-bar button.
                TextLink("Use the family version",
                    { onBlock(AdBlockProvider.FAMILY, false) })
            }
        }
    }
}
