/*
 * Draws the storage-cleaning screen entirely from one SpaceState snapshot and hands every user
 * action back through the onClear, onBack and onRetry callbacks, so nothing here changes state.
 * The loading flag gates most of the layout: while it is true only the spinner row and any result
 * message appear, and the bottom button, storage card, retry card and app list are all hidden.
 * Once loading ends, a null storage shows the retry card; otherwise the card shows a used-space
 * bar and capacity text built with formatMbAsGb.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.daldano.core.lists.AppLabels
import com.daldano.mobile.SpaceState
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.CardBox
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.InfoChip
import com.daldano.mobile.ui.MoreInfo
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.SafetyBanner
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar

import java.util.Locale

/** Space / storage screen: storage card, per-app cache breakdown, clear button and result message. */
@Composable
fun SpaceScreen(
    s: SpaceState,
    tvName: String?,
    labels: Map<String, String>,   // package -> friendly name
    onClear: () -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit = {},
) {
    ScreenFrame(
        header = { TopBar("返回首页", onBack, tvName) },
        bottomBar = {
            if (!s.loading) {
                // Clearing is blocked while a clear is running or no storage facts exist. During a
                // clear the label reports s.progressMb once it is above zero, so 350 gives "Freed
                // 350 MB…", and a plain clearing label shows before that.
                BigButton(
                    text = when {
                        s.clearing -> if (s.progressMb > 0) "Freed ${s.progressMb} MB…" else "Clearing…"
                        else -> "清理应用缓存"
                    },
                    onClick = onClear,
                    containerColor = DaldaNoPalette.green,
                    enabled = !s.clearing && s.storage != null,
                    leadingIcon = if (s.clearing) {
                        { CircularProgressIndicator(color = DaldaNoPalette.white, modifier = Modifier.size(20.dp), strokeWidth = 2.5.dp) }
                    } else null,
                )
            }
        },
    ) {
        // The weight on Title takes up the spare width, which pushes the MoreInfo control to the
        // right edge of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("空间深度清理", modifier = Modifier.weight(1f))
            MoreInfo("Caches") {
                Body("The cleanable total comes from Android's own storage stats (cache + code_cache) — the same number Settings shows. Clearing a cache is Android's right to do and only ever frees it; it never touches your photos, videos, or any app's own data. On a stock TV, a tool that claims to clean the system can only clear app caches, which is exactly what we do.")
                Body("The app breakdown below reads Android's last count per app, which it recalculates about once a day — on your TV you are usually reading a recent number but not a live one, and that's noted right in the list.")
            }
        }

        if (s.loading) {
            Row(modifier = Modifier.padding(vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Spinner(size = 26.dp)
                Spacer(Modifier.width(12.dp))
                AppText("正在读取电视存储…", color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyLarge)
            }
        }

        // This is not gated on loading, so a result from the last clear stays visible while
        // storage is re-read. An ok result shows as a banner and a failed one as a red note.
        s.message?.let { m ->
            if (m.ok) {
                SafetyBanner(m.message)
            } else {
                Note(m.message, DaldaNoPalette.redSoft, DaldaNoPalette.red)
            }
        }

        val storage = s.storage
        // No storage facts could be read: say so and offer a retry.
        if (!s.loading && storage == null) {
            CardBox {
                Body("暂未取得存储信息。请确认电视连接正常后重试。")
                TextLink("重新读取存储", onRetry)
            }
        }
        if (!s.loading && storage != null) {
            CardBox(background = DaldaNoPalette.blueSoft) {
                val freeMb = storage.freeMb
                val totalMb = storage.totalMb
                // Both figures must be present and the total must be positive before dividing;
                // otherwise a fixed message replaces the bar and the capacity text.
                if (freeMb != null && totalMb != null && totalMb > 0) {
                    // The bar shows used space, not free space: with totalMb 8192 and freeMb 2048
                    // it is (8192 − 2048) / 8192 = 0.75. coerceIn keeps the value within 0..1 if
                    // freeMb ever exceeds totalMb. Keying remember on both values rebuilds the
                    // lambda only when either value changes.
                    val progress = remember(totalMb, freeMb) {
                        { ((totalMb - freeMb).toFloat() / totalMb.toFloat()).coerceIn(0f, 1f) }
                    }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier.fillMaxWidth().height(12.dp).clip(RoundedCornerShape(99.dp)),
                        color = DaldaNoPalette.blue,
                        trackColor = DaldaNoPalette.grey,
                    )
                    // Both sizes go through formatMbAsGb, so freeMb 2048 and totalMb 8192 read as
                    // 2.0 and 8.0 GB.
                    AppText(
                        text = "可用 ${formatMbAsGb(freeMb)} GB / 总容量 ${formatMbAsGb(totalMb)} GB",
                        modifier = Modifier.padding(top = 10.dp),
                        color = DaldaNoPalette.ink,
                        style = MaterialTheme.typography.titleMedium,
                    )
                } else {
                    AppText("暂时无法读取存储容量", color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
                }
                Row(modifier = Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                    // The cache size is shown only while s.estimated is true. When it is false, a
                    // fixed label replaces the number and storage.cacheMb is ignored.
                    InfoChip(
                        Icons.Rounded.Storage,
                        if (s.estimated) "缓存约 ${storage.cacheMb} MB" else "缓存已清理",
                        DaldaNoPalette.grey,
                        DaldaNoPalette.ink,
                    )
                }
                // While clearing, explain that the free space above updates gradually.
                if (s.clearing) {
                    AppText(
                        "Android is clearing caches in the background. The free space above updates as it goes.",
                        modifier = Modifier.padding(top = 8.dp),
                        color = DaldaNoPalette.muted,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }

        // Per-app cache list with a size column, as Android last counted it.
        if (!s.loading && s.topCache.isNotEmpty()) {
            Outline {
                AppText("应用缓存排行", color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
                AppText(
                    "As of Android's last count, which it refreshes about once a day.",
                    color = DaldaNoPalette.muted, style = MaterialTheme.typography.bodyMedium,
                )
                Column(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A name from the caller's labels map takes priority, and AppLabels.label
                    // supplies one for any package missing from the map. The list keeps the order
                    // of s.topCache.
                    s.topCache.forEach { (pkg, mb) ->
                        val name = labels[pkg] ?: AppLabels.label(pkg)
                        Row(
                            modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppIcon(packageName = pkg, label = name, size = 36.dp)
                            Spacer(Modifier.width(12.dp))
                            // The weight gives the name all width left after the icon and size
                            // column, so long names wrap to two lines and then ellipsize instead
                            // of pushing the MB figure off the row.
                            AppText(
                                name, color = DaldaNoPalette.ink, style = MaterialTheme.typography.bodyLarge,
                                maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(8.dp))
                            AppText("$mb MB", color = DaldaNoPalette.muted, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Divides by 1024, not 1000, and rounds to one decimal: 1536 gives "1.5" and 100 gives "0.1".
 * Locale.US keeps the decimal point a dot whatever the device locale.
 */
private fun formatMbAsGb(mb: Int): String {
    val gb = mb / 1024.0
    return String.format(Locale.US, "%.1f", gb)
}
