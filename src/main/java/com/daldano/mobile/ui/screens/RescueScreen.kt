/*
 * Renders the TV rescue flow from one RescueState snapshot: result, gaveUp and restoring choose
 * one of four phases (finished, given up, restoring, searching), in that order of precedence. The
 * bottom actions and the body both use that order, so they always describe the same phase. The
 * screen only reads the state and forwards the three callbacks; the caller owns the state and its
 * changes. The top-bar back link calls onStop in every phase.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.daldano.mobile.RescueState
import com.daldano.mobile.RestoreUi
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Bubble
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.HeroMascot
import com.daldano.mobile.ui.IconBadge
import com.daldano.mobile.ui.ListCard
import com.daldano.mobile.ui.MoreInfo
import com.daldano.mobile.ui.Mood
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.SafetyBanner
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TvCard

/**
 * Shown while DaldaNo tries to reach the TV and put things back after a change. Shows the
 * progress or the outcome, and offers stop, try-again and done actions.
 */
@Composable
fun RescueScreen(
    s: RescueState,
    onStop: () -> Unit,
    onTryAgain: () -> Unit,
    onDone: () -> Unit,
) {
    // Copying result into a local val lets Kotlin smart-cast it to non-null inside the branches
    // below, which a property read of another class would not allow.
    val result = s.result
    ScreenFrame(
        {
            TextLink("返回", onStop, icon = Icons.AutoMirrored.Rounded.ArrowBack)
        },
        {
            // Branch order is the precedence: a result wins over gaveUp, so a finished rescue that
            // also gave up still shows Done.
            when {
                // Final state with a nav action.
                result != null -> {
                    BigButton("Done", onDone)
                    // A failed result offers a retry next to Done; a successful one offers only
                    // Done.
                    if (!result.ok) {
                        TextLink("Try again", onTryAgain)
                    }
                }
                s.gaveUp -> {
                    BigButton("Try again", onTryAgain)
                    TextLink("返回", onStop)
                }
                // Mid-rescue escape hatch, so a rescue can be stopped while still searching.
                else -> if (result == null && !s.gaveUp && !s.restoring) {
                    TextLink("Stop trying", onStop)
                }
            }
        },
    ) {
        Title("TV stuck after a change?")

        // The TV card appears in every phase whenever s.tv is set and is skipped when it is null.
        s.tv?.let { TvCard(it.title, it.model) }

        when {
            // Same precedence as the actions above, so body and buttons never disagree about the
            // phase.
            result != null -> {
                HeroMascot(mood = if (result.ok) Mood.CHEER else Mood.WORRIED, size = 120.dp)
                if (result.ok) {
                    SafetyBanner(result.message)
                } else {
                    Note(result.message)
                }
            }

            s.gaveUp -> {
                HeroMascot(mood = Mood.WORRIED, size = 120.dp)
                Note("Your TV didn't answer for 10 minutes. Check it's on and on the same network, then try again.")
            }

            s.restoring -> Bubble("Your TV answered. Turning everything back on…") {
                CircularProgressIndicator()
            }

            else -> {
                HeroMascot(mood = Mood.SEARCH, size = 120.dp)
                // attempts is shown exactly as RescueState reports it.
                Bubble("Trying to reach your TV… attempt ${s.attempts}") {
                    CircularProgressIndicator()
                }
                StepCard(Icons.Rounded.PowerSettingsNew, DaldaNoPalette.orange, "Unplug the TV for 10 seconds")
                StepCard(Icons.Rounded.Wifi, DaldaNoPalette.blue, "Keep your phone on the same Wi-Fi")
                StepCard(Icons.Rounded.Restore, DaldaNoPalette.green, "DaldaNo puts everything back")
                MoreInfo("TV stuck after a change?", "More about this") {
                    ListCard(RestoreUi.RescueSteps)
                }
            }
        }
    }
}

/**
 * One searching-phase hint: a 44 dp icon badge, a 14 dp gap, then the text in ink at titleMedium,
 * vertically centred inside an outlined box.
 */
@Composable
private fun StepCard(icon: ImageVector, color: Color, text: String) {
    Outline {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, color, 44.dp)
            Spacer(Modifier.width(14.dp))
            AppText(text, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
        }
    }
}
