/*
 * Draws the Compose screens for the tidy step and the home-screen step, turning state objects into
 * layouts and passing every user choice back through callback parameters. TidyingScreen shows live
 * progress until the state carries a stop reason, then switches to a recovery layout; each app row
 * gets its label from Status, which maps one PkgResult to a small mark or word. HomeScreenStep
 * picks one ScreenFrame per HomeState subtype and keeps only one piece of local state, the cable
 * checkbox on the Problem screen. The HomeApp title and tip extensions feed the Installed screen
 * and its HomePreview mock.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.daldano.core.lists.HomeApp
import com.daldano.core.ops.PkgResult
import com.daldano.mobile.HomeAction
import com.daldano.mobile.HomeState
import com.daldano.mobile.LookId
import com.daldano.mobile.PickedFile
import com.daldano.mobile.TidyState
import com.daldano.mobile.ui.AppIcon
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.BigButton
import com.daldano.mobile.ui.Body
import com.daldano.mobile.ui.Bubble
import com.daldano.mobile.ui.CardBox
import com.daldano.mobile.ui.Check
import com.daldano.mobile.ui.DaldaNoPalette
import com.daldano.mobile.ui.HeroMascot
import com.daldano.mobile.ui.Note
import com.daldano.mobile.ui.Outline
import com.daldano.mobile.ui.ProgressBar
import com.daldano.mobile.ui.ReportProblemLink
import com.daldano.mobile.ui.ScreenFrame
import com.daldano.mobile.ui.Spinner
import com.daldano.mobile.ui.TextLink
import com.daldano.mobile.ui.Title
import com.daldano.mobile.ui.TopBar
import com.daldano.mobile.ui.Mood

/**
 * Has two modes keyed on the stop reason: while it is null the screen shows progress with no top
 * bar or footer, so the user cannot leave mid-run; once set, both appear with restore, continue
 * and log-sharing actions.
 */
@Composable
fun TidyingScreen(
    s: TidyState,
    onRestore: () -> Unit,
    onContinue: () -> Unit,
    onShareLogs: () -> Unit,
) {
    // Both the frame slots and the body read this one flag, so the navigation controls and the
    // stopped message always appear together.
    val done = s.stopReason != null
    ScreenFrame(
        topBar = if (done) {
            { TopBar("返回结果", onContinue, null) }
        } else null,
        footer = if (done) {
            {
                // Restore is the primary button, and keeping the changes is the secondary link, so
                // the larger target undoes the work.
                BigButton("恢复所有更改", onRestore, color = DaldaNoPalette.green) {
                    Icon(Icons.Rounded.Refresh, contentDescription = null)
                }
                TextLink("Keep what was done and continue", onContinue)
                Row(verticalAlignment = Alignment.Top) {
                    TextLink("Share logs", onShareLogs)
                    ReportProblemLink("tidy")
                }
            }
        } else null,
    ) {
            if (done) {
                HeroMascot(worried = true)
                Title("DaldaNo stopped to be safe")
                // The !! relies on done, which was computed from the same stopReason being
                // non-null.
                Note(s.stopReason!!)
                // disabledCount is shown as given; it is not recounted from results here.
                Body("Your TV is fine. ${s.disabledCount} apps were turned off before it stopped; Restore everything turns them back on.")
            } else {
                // The bubble text depends on the saving flag, which warns the user not to turn the
                // TV off during that phase.
                Bubble(if (s.saving) "Saving, keep the TV on" else "Tidying up…") {
                    Spinner(18.dp, DaldaNoPalette.ink)
                }
                Body("操作进行中，请保持电视开机。完成或安全停止后可返回。")
                // Progress is finished results over planned apps, for example 3 results out of 12
                // apps gives 0.25; the empty check avoids 0 divided by 0, which would give NaN as
                // a Float.
                ProgressBar(
                    if (s.order.isEmpty()) 0f else s.results.size.toFloat() / s.order.size,
                    color = DaldaNoPalette.green,
                )
                // Only shown while still running; after a stop the reconnecting flag is not
                // displayed.
                if (s.reconnecting) {
                    Note(
                        "Wi-Fi dropped. Reconnecting and carrying on where it left off…",
                        bg = DaldaNoPalette.blueSoft,
                        fg = DaldaNoPalette.ink,
                    )
                }
            }

            Outline {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Rows follow the planned order, not the order in which results arrived, and
                    // each row finds its own result by package name.
                    s.order.forEach { r ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 40.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppIcon(r.pkg, r.label, 34.dp)
                            Spacer(Modifier.width(12.dp))
                            AppText(
                                r.label,
                                Modifier.weight(1f),
                                color = DaldaNoPalette.ink,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // running is false once the tidy stopped or finished, so rows without
                            // a result change from a spinner to "not touched".
                            Status(s.results[r.pkg], running = !done && !s.finished)
                        }
                    }
                }
            }
    }
}

/**
 * Maps one package outcome to a small status widget; a null result means the package has no
 * outcome yet.
 */
@Composable
private fun Status(result: PkgResult?, running: Boolean) {
    // Only Disabled gets a check mark, and Removed and Failed get their own colours; the other
    // outcomes share the muted default through Small.
    when (result) {
        is PkgResult.Disabled -> Check(DaldaNoPalette.green, 26.dp)
        is PkgResult.Removed ->
            Small(
                if (result.yours) "uninstalled" else "uninstalled for this TV",
                DaldaNoPalette.greenInk,
            )
        is PkgResult.AlreadyOff -> Small("already off")
        is PkgResult.NotInstalled -> Small("not on this TV")
        is PkgResult.Skipped -> Small("kept on")
        is PkgResult.Failed -> Small("didn't turn off", DaldaNoPalette.red)
        // A missing result reads as pending while work runs and as skipped entirely afterwards,
        // for example a row with no result after a safety stop shows "not touched".
        null -> if (running) Spinner(20.dp, DaldaNoPalette.line) else Small("not touched")
    }
}

/**
 * Muted label-sized text used for every non-check status; callers override the colour for success
 * and failure.
 */
@Composable
private fun Small(text: String, color: Color = DaldaNoPalette.muted) {
    AppText(text, style = MaterialTheme.typography.labelMedium, color = color)
}

/**
 * Chooses a whole screen from the HomeState subtype and routes each button to one of the
 * callbacks; most callbacks default to doing nothing, so callers only wire the actions their
 * states can reach.
 */
@Composable
fun HomeScreenStep(
    s: HomeState,
    disabledCount: Int,
    onToggle: (String) -> Unit,
    onChoose: (HomeApp) -> Unit,
    onInstall: () -> Unit,
    onSkip: () -> Unit,
    onAction: (HomeAction, Boolean) -> Unit,
    onContinue: () -> Unit,
    onShareLogs: () -> Unit,
    onCancelPlayStore: () -> Unit = {},
    onOpenLook: () -> Unit = {},
    onCloseLook: () -> Unit = {},
    onApplyLook: (LookId) -> Unit = {},
    onApplyPhoto: (PickedFile) -> Unit = {},
    onBack: () -> Unit = {},
    onPreview: () -> Unit = {},
    onMakeHome: () -> Unit = {},
) {
    when (s) {
        is HomeState.Offer -> ScreenFrame(topBar = { TopBar("返回", onBack, null) }, footer = {
            BigButton("Install DaldaNo desktop", onInstall)
            TextLink("Just preview it, keep my home screen", onPreview)
        }) {
            // The intro content comes from the CleanupScreenLambdas.desktopIntro helper, which is
            // given this column's scope.
            CleanupScreenLambdas.desktopIntro(this)
            Body("DaldaNo desktop turns the TV into a bigger, easier-to-read screen. Your apps and desktop settings remain available. Home stays unchanged unless you confirm below.")
        }

        is HomeState.DaldaNoResult -> {
            // The order of checks matters: a failed install wins over preview-only, so a failed
            // preview still shows the error and not the "Done" screen.
            when {
                // Retry repeats the path that failed: preview-only runs go back through onPreview,
                // and full installs go back through onInstall.
                !s.installed -> ScreenFrame(topBar = { TopBar("返回", onBack, null) }, footer = {
                    BigButton("Try again", if (s.previewOnly) onPreview else onInstall)
                }) {
                    Title("Could not install DaldaNo desktop")
                    Body(s.message ?: "Reconnect to your TV and try again.")
                }
                // Preview finished; the footer only offers Done, so Home is never switched from
                // here.
                s.previewOnly -> ScreenFrame(topBar = { TopBar("返回", onBack, null) }, footer = {
                    BigButton("Done", onContinue)
                }) {
                    Body("If you want it as your home screen later, install it again and confirm it then.")
                }
                else -> ScreenFrame(topBar = { TopBar("返回", onBack, null) }, footer = {
                    BigButton("Yes, make DaldaNo my home screen", onMakeHome)
                    TextLink("Not now, keep my home screen", onContinue)
                }) {
                    // An installed app still needs this explicit confirmation through onMakeHome;
                    // "Not now" continues without switching.
                    Body("DaldaNo is installed and working. Confirming makes it the home screen; cancelling leaves Home unchanged. The home button should still show every app.")
                }
            }
        }

        is HomeState.WaitingForPlayStore -> ScreenFrame(topBar = { TopBar("返回", onBack, null) }, footer = {
            TextLink("Choose another home screen", onCancelPlayStore)
        }) {
            Title("Complete installation on the TV")
            // The only way out besides back is onCancelPlayStore, which lets the user pick another
            // home app instead of waiting.
            Body("Google Play opened on your TV. Installing DaldaNo desktop there is only a preparation step; this app will become the home screen only after you confirm it below.")
        }

        // No top bar or footer, so nothing can be tapped while the home change is in progress.
        HomeState.Running -> ScreenFrame {
            Spinner(36.dp)
            Title("正在更新")
            Body("操作进行中，请保持电视开机。完成后可返回。")
        }

        is HomeState.Look -> LookScreen(
            look = s.look,
            onClose = onCloseLook,
            onApplyLook = onApplyLook,
            onApplyPhoto = onApplyPhoto,
        )

        is HomeState.Installed -> ScreenFrame(topBar = { TopBar("返回", onBack, null) }, footer = {
            // Only the DaldaNo desktop offers looks.
            if (s.app == HomeApp.DALDANO) {
                // Looks open the Look state through onOpenLook; other home apps only get Continue.
                BigButton("Pick a look", onOpenLook, color = DaldaNoPalette.blueSoft, fg = DaldaNoPalette.ink)
            }
            BigButton("Continue", onContinue)
        }) {
            // Shows the preview of the chosen app, then its note, falling back to the shared tip
            // when the note is null.
            HeroMascot(mood = Mood.HAPPY)
            Bubble("New home screen is on", bg = DaldaNoPalette.greenSoft, fg = DaldaNoPalette.greenInk) {
                Check(DaldaNoPalette.greenInk, 20.dp)
            }
            HomePreview(s.app)
            Body(s.note ?: s.app.tip)
        }

        is HomeState.Problem -> {
            // Saveable, so the checkbox survives configuration changes; it is read only by the
            // TURN_OFF_SETUP_APP action.
            var confirmed by rememberSaveable { mutableStateOf(false) }

            ScreenFrame(topBar = { TopBar("返回", onBack, null) }, footer = {
                when (s.action) {
                    HomeAction.REPLACE_COPY -> BigButton("Replace it", {
                        onAction(HomeAction.REPLACE_COPY, false)
                    })
                    HomeAction.TURN_OFF_SETUP_APP -> BigButton("Try again", {
                        onAction(HomeAction.TURN_OFF_SETUP_APP, confirmed)
                    })
                    HomeAction.RETRY -> BigButton("Try again", {
                        onAction(HomeAction.RETRY, false)
                    })
                    HomeAction.COMPAT_HANDOVER -> BigButton("Turn off the old home screen and try", {
                        onAction(HomeAction.COMPAT_HANDOVER, false)
                    })
                    HomeAction.CONFIRM_REBOOT -> BigButton("I restarted the TV, continue", {
                        onAction(HomeAction.CONFIRM_REBOOT, false)
                    })
                    null -> {}
                }
                TextLink(
                    if (s.action == null) "Continue" else "Skip, keep my home screen",
                    onContinue,
                )
                Row(verticalAlignment = Alignment.Top) {
                    TextLink("Share logs", onShareLogs)
                    // The problem-report link appears only for worried states, but logs can always
                    // be shared.
                    if (s.worried) ReportProblemLink("tidy")
                }
            }) {
                HeroMascot(worried = s.worried)
                // Worried wins over installed, for example worried and installed together still
                // give "Something needs a look".
                Title(
                    when {
                        s.worried -> "Something needs a look"
                        s.installed -> "DaldaNo installed, Home not switched"
                        else -> "Home screen not changed"
                    },
                )
                Body(s.message)
                // The cable confirmation is shown only for the action that receives it.
                if (s.action == HomeAction.TURN_OFF_SETUP_APP) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(confirmed, { confirmed = it })
                        AppText(
                            "My TV is plugged in with a network cable",
                            color = DaldaNoPalette.ink,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
                // Commands that restore the TV from a computer.
                if (s.rescue.isNotEmpty()) {
                    Outline {
                        AppText(
                            "If the TV looks wrong, these commands put it back (from a computer):",
                            style = MaterialTheme.typography.bodyMedium,
                            color = DaldaNoPalette.muted,
                        )
                        // Each rescue command gets its own text line so it can be read and typed
                        // as written.
                        s.rescue.forEach {
                            AppText(it, color = DaldaNoPalette.ink, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every app other than DALDANO shares one generic title.
 */
val HomeApp.title: String
    get() = if (this == HomeApp.DALDANO) "DaldaNo" else "Selected home screen"

/**
 * The same tip for every HomeApp; it is the fallback when an Installed state has no note.
 */
val HomeApp.tip: String
    get() = "Your apps and desktop settings remain available."

/** A small mock of the chosen home. */
@Composable
private fun HomePreview(kind: HomeApp) {
     // Shows only the shared title and fixed text, so a DALDANO preview differs from others by its
     // title alone.
     Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DaldaNoPalette.grey)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Icon(Icons.Rounded.Home, contentDescription = null, tint = DaldaNoPalette.muted)
        AppText(kind.title, color = DaldaNoPalette.ink, style = MaterialTheme.typography.titleMedium)
        Body("Your selected home screen is ready.")
     }
}

/**
 * A grey card whose content comes entirely from CleanupScreenLambdas.unsupportedTitle, run in the
 * card's scope.
 */
@Composable
fun UntestedHomeCard() {
    CardBox(color = DaldaNoPalette.grey) {
        CleanupScreenLambdas.unsupportedTitle(this)
    }
}
