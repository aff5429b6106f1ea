/*
 * The root composable picks what fills the screen from UiState: the Settings page, the TV desktop
 * view, or the current wizard step. Dialogs for self-update, rating, problems, the share card and
 * feedback are layered over it. UiState flows down, and user events go back either to
 * WizardViewModel methods or to Host callbacks. Which dialogs are open is held in remembered local
 * state, and AppActions is published through LocalAppActions so nested screens can open Settings,
 * feedback, the share card or the rating prompt. shareStats builds the share-card data, and
 * StepScreen maps each Step to its screen and callbacks.
 */
package com.daldano.mobile.ui

import android.graphics.Bitmap

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

import com.daldano.core.flow.Mode
import com.daldano.core.flow.Step
import com.daldano.core.flow.TvKind
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.Launchers
import com.daldano.core.ops.offByUs
import com.daldano.core.ops.isOff
import com.daldano.mobile.RestoreUi
import com.daldano.mobile.UiState
import com.daldano.mobile.WizardViewModel
import com.daldano.mobile.data.FeedbackKind
import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.data.RatingPolicy
import com.daldano.mobile.data.ShareStats
import com.daldano.mobile.data.UpdateInfo
import com.daldano.mobile.ui.screens.AdBlockScreen
import com.daldano.mobile.ui.screens.AllAppsScreen
import com.daldano.mobile.ui.screens.AppsScreen
import com.daldano.mobile.ui.screens.CheckScreen
import com.daldano.mobile.ui.screens.TidyingScreen
import com.daldano.mobile.ui.screens.HomeScreenStep
import com.daldano.mobile.ui.screens.ConnectScreen
import com.daldano.mobile.ui.screens.DesktopScreen
import com.daldano.mobile.ui.screens.DoneScreen
import com.daldano.mobile.ui.screens.HubScreen
import com.daldano.mobile.ui.screens.RemoteScreen
import com.daldano.mobile.ui.screens.RescueScreen
import com.daldano.mobile.ui.screens.ReviewScreen
import com.daldano.mobile.ui.screens.SendFilesScreen
import com.daldano.mobile.ui.screens.SettingsScreen
import com.daldano.mobile.ui.screens.SpaceScreen
import com.daldano.mobile.ui.screens.WelcomeScreen
import com.daldano.mobile.ui.screens.UnsupportedScreen
import com.daldano.mobile.ui.screens.GetReadyScreen

import kotlinx.coroutines.delay

/**
 * Each overlay below is driven by its own local state, so closing one and opening another is two
 * plain assignments.
 */
@Composable
fun DaldaNoApp(
    s: UiState,
    vm: WizardViewModel,
    onShareLogs: () -> Unit,
    host: Host,
) {
    // A non-null request shows the feedback sheet. Settings, the rating prompt, the problem
    // dialog, the share card and AppActions can all set it, and setting it back to null closes the
    // sheet.
    val feedback = remember { mutableStateOf<FeedbackRequest?>(null) }
    // Holds the stats together with their rendered image, so the share button can send the same
    // stats the dialog shows.
    val card = remember { mutableStateOf<Pair<ShareStats, Bitmap>?>(null) }
    // Plain remember, so an open rating prompt is lost on activity recreation, unlike
    // showSettings.
    val showRating = remember { mutableStateOf(false) }
    // Survives activity recreation, so an open Settings stays open.
    val showSettings = rememberSaveable { mutableStateOf(false) }

    // Rebuilt only when one of these inputs changes.
    val actions = remember(s.tidy, s.done, s.tv, s.labels, s.icons) {
        // Read once per rebuild of the actions, not at call time.
        val openUrl = host.openUrl
        // The arguments are positional, so their order must match the AppActions constructor.
        AppActions(
            {
                // The screen is recorded before Settings is shown.
                host.recordScreen("settings")
                showSettings.value = true
            },
            { info -> host.selfUpdate?.download(info) },
            { request -> feedback.value = request },
            {
                // The host renders the card image from the stats.
                val stats = shareStats(s)

                // The lambda captures s from the last rebuild. The remember keys are exactly the
                // fields shareStats reads (tidy, done, tv, labels, icons), so the stats are never
                // older than those inputs.
                card.value = stats to host.renderCard(stats)
            },
            openUrl,
            { showRating.value = true },
        )
    }

    // Offered only on builds that can update themselves.
    host.selfUpdate?.let { update ->
        SelfUpdateDialog(update, host.installUpdate)
    }

    // Every screen below, including Settings and the step screens, reads these actions from
    // LocalAppActions.
    CompositionLocalProvider(LocalAppActions provides actions) {
        // Settings replaces the desktop view and all steps, but the dialogs further down still
        // compose on top of it.
        if (showSettings.value) {
            val settingsUpdate = s.settingsUpdate
            // Keyed on vm so the function reference stays the same object across recompositions.
            val checkUpdate = remember(vm) { vm::checkForUpdates }
            val openUrl = host.openUrl
            // Keyed on s so that closing records the screen currently underneath, not the one
            // showing when Settings opened.
            val closeSettings: () -> Unit = remember(showSettings, host, s) {
                {
                    showSettings.value = false
                    // For example, a step named SEND_FILES is recorded as "send_files".
                    // Locale.ROOT keeps the lowercasing independent of the device language.
                    val screen = if (s.desktop != null) "desktop" else s.wizard.step.name.lowercase(java.util.Locale.ROOT)
                    host.recordScreen(screen)
                }
            }
            // No keys are needed because feedback is itself a remembered state holder that never
            // changes identity.
            val openFeedback: () -> Unit = remember { { feedback.value = FeedbackRequest(FeedbackKind.FEATURE, "settings") } }
            // host.selfUpdate is looked up when the callback runs, so it does nothing when it is
            // null at that point.
            val downloadUpdate: (UpdateInfo) -> Unit = remember(host) { { info: UpdateInfo -> host.selfUpdate?.download(info) } }
            SettingsScreen(
                settingsUpdate, closeSettings, checkUpdate, openUrl, openFeedback, host.analyticsEnabled(),
                host.analyticsTestTraffic(), host.setAnalyticsTestTraffic,
                host.setAnalyticsEnabled, onDownloadUpdate = downloadUpdate,
            )
        } else {
            // Fades between steps keyed on s.wizard.step. During a transition the lambda runs for
            // both the outgoing and the incoming step.
            AnimatedContent(
                targetState = s.wizard.step,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "step",
            ) { step ->
                // The desktop view replaces every step while it is open.
                val desktop = s.desktop
                // Desktop is checked from s rather than from step, so both sides of a running fade
                // show the desktop once it opens.
                if (desktop != null) {
                    // Provided here because this branch does not go through Screen, which is what
                    // normally supplies the icons.
                    CompositionLocalProvider(LocalTvIcons provides s.icons) {
                        // Each action object is remembered per vm, so DesktopScreen gets stable
                        // instances across recompositions.
                        DesktopScreen(
                            desktop,
                            remember(vm) { vm::closeDesktop },
                            remember(vm) { OpenDesktopAction(vm) },
                            remember(vm) { SaveDesktopAction(vm) },
                            remember(vm) { UndoDesktopAction(vm) },
                            remember(vm) { DesktopReportAction(vm) },
                            remember(vm) { DesktopEvidenceAction(vm) },
                            remember(vm) { InstallDesktopPreviewAction(vm) },
                        )
                    }
                } else {
                    // Screen is also the entry point for rendering a single step outside this
                    // composable.
                    Screen(step, s, vm, onShareLogs)
                }
            }
        }
    }

    // Ask for a rating only after a successful tidy, once nothing else is on screen.
    val goodMoment = s.wizard.step == Step.DONE && s.tidy.results.values.any { it.isOff } &&
        s.done.restore is RestoreUi.Idle && s.problem == null
    // Keyed on goodMoment. If it turns false during the delay, the coroutine is cancelled and no
    // prompt appears.
    LaunchedEffect(goodMoment) {
        val store = host.rating
        if (!goodMoment || store == null) return@LaunchedEffect
        // Waits 1200 ms, then reads the overlay states fresh, so a dialog opened in the meantime
        // suppresses the ask.
        delay(1200)
        // Busy when any other overlay is open: a feedback sheet, a share card, or a rating prompt
        // already showing.
        val busy = feedback.value != null || card.value != null || showRating.value
        // RatingPolicy decides from the stored rating record, the current time and the two flags.
        // The ask is recorded before the prompt is shown, so it counts even if the user dismisses
        // the prompt.
        if (RatingPolicy.shouldAsk(store.read(), System.currentTimeMillis(), goodMoment, busy)) {
            store.recordAsk()
            showRating.value = true
        }
    }

    // The first callback receives the chosen star count, and the second handles dismissal without
    // a rating.
    if (showRating.value) {
        RatingPrompt(
            { stars: Int ->
                showRating.value = false
                // Recorded as done whatever the star count.
                host.rating?.recordDone()
                // High ratings go to the host review flow, and lower ones open a bug-feedback
                // sheet prefilled with the count. For example, 2 stars below HAPPY_STARS gives the
                // prefix "[2/5 stars] ".
                if (stars >= HAPPY_STARS) {
                    host.requestReview()
                } else {
                    feedback.value = FeedbackRequest(FeedbackKind.BUG, "rating", "[$stars/5 stars] ")
                }
            },
            { showRating.value = false },
        )
    }

    // The OK button and dismissing the dialog both just clear the problem. "Send feedback" clears
    // it and opens a bug report prefilled with the problem text followed by a blank line.
    s.problem?.let { problem ->
        AlertDialog(
            onDismissRequest = vm::dismissProblem,
            text = { AppText(problem) },
            confirmButton = {
                TextButton(onClick = vm::dismissProblem) {
                    // AppText is used for the dialog labels as well as the problem text.
                    AppText("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    vm.dismissProblem()
                    feedback.value = FeedbackRequest(FeedbackKind.BUG, "problem", problem + "\n\n")
                }) { AppText("Send feedback") }
            },
        )
    }

    // "Tell us" closes the card before opening praise feedback, so the two never show together.
    card.value?.let { (stats, image) ->
        ShareCardDialog(
            card = image,
            onShare = remember(stats, host) { { host.shareCard(stats) } },
            onStar = host.openStar,
            onTellUs = {
                card.value = null
                feedback.value = FeedbackRequest(FeedbackKind.PRAISE, "share-card")
            },
            onDismiss = { card.value = null },
        )
    }

    // The sheet hands sending to host.sendFeedback, and dismissing clears the request.
    feedback.value?.let {
        FeedbackSheet(request = it, onSend = host.sendFeedback, onDismiss = { feedback.value = null })
    }
}

/**
 * Builds the share-card summary of the apps whose tidy result isOff.
 */
fun shareStats(s: UiState): ShareStats {
    // Labels from the tidy order first, then s.labels. With +, s.labels wins when both contain the
    // same package.
    val labels = s.tidy.order.associate { it.pkg to it.label } + s.labels
    // Only results that count as off feed the count and the names.
    val off = s.tidy.results.filterValues { it.isOff }
    // Apps with a known icon first, then ones with an icon slug, then the rest.
    val icons = s.icons
    // Pairs each package with a label, falling back to AppLabels.label when neither map has one.
    val named = off.keys.map { pkg ->
        pkg to (labels[pkg] ?: AppLabels.label(pkg))
    }.sortedBy {
        // Rank 0 is a package in s.icons, rank 1 has an icon slug, and rank 2 is everything else.
        // sortedBy is stable, so equal ranks keep the map's order.
        when {
            icons.containsKey(it.first) -> 0
            AppLabels.iconSlug(it.first) != null -> 1
            else -> 2
        } }
    // The model is dropped when it is blank or contains "demo" in any case, falling back to the TV
    // title. For example, "Demo Box" becomes tv.title. With no TV, model is null.
    return ShareStats(
        apps = off.size,
        model = s.tv?.model?.takeUnless { it.isBlank() || it.contains("demo", ignoreCase = true) } ?: s.tv?.title,
        mb = s.done.freedMb,
        home = s.done.newHome,
        names = named,
    )
}

/**
 * vm is nullable. With null, every callback built in StepScreen does nothing, so a step can be
 * rendered without a view model.
 */
@Composable
fun Screen(step: Step, s: UiState, vm: WizardViewModel?, onShareLogs: () -> Unit) {
    // Supplies TV icons to whichever step screen is shown.
    CompositionLocalProvider(LocalTvIcons provides s.icons) {
        StepScreen(step, s, vm, onShareLogs)
    }
}

/**
 * One branch per Step. Each callback is remembered with model as a key, so screens get stable
 * lambdas that only change when the model does.
 */
@Composable
private fun StepScreen(step: Step, state: UiState, model: WizardViewModel?, onShareLogs: () -> Unit) {
    // The when covers each step of Step in this file, and the Step.REVIEW branch chooses between
    // two screens.
    when (step) {
        // The welcome screen offers a TV kind, saved TVs, rescue of a saved TV, restore, and the
        // update notice.
        Step.WELCOME -> WelcomeScreen(
            onChoose = remember(model) { { k: TvKind -> model?.choose(k) } },
            onRestore = remember(model) { { model?.restoreTapped() } },
            update = state.update,
            onDismissUpdate = remember(model) { { model?.dismissUpdate() } },
            savedTvs = state.savedTvs,
            onSavedTv = remember(model) { { k: KnownTv -> model?.connectSaved(k) } },
            onRescue = remember(model) { { k: KnownTv -> model?.startRescue(k) } },
            online = state.online,
            onConnect = remember(model) { { model?.connectNew() } },
        )

        // From the check, the user can re-tidy, run a reboot test, re-check, return to the hub, or
        // turn on a remote helper by key.
        Step.CHECK -> CheckScreen(
            state = state.check,
            tvName = state.tv?.title,
            labels = state.labels,
            onRetidy = remember(model) { { model?.retidy() } },
            onRebootTest = remember(model) { { model?.rebootTest() } },
            onRecheck = remember(model) { { model?.recheck() } },
            onBack = remember(model) { { model?.toHub() } },
            onTurnOnRemoteHelper = remember(model) { { key -> model?.turnOnRemoteHelper(key) } },
        )

        // Stop and Done both call stopRescue.
        Step.RESCUE -> RescueScreen(
            s = state.rescue,
            onStop = remember(model) { { if (model != null) model.stopRescue() } },
            onTryAgain = remember(state, model) {
                {
                    // Retry is skipped when there is no rescue TV or no model.
                    val tv = state.rescue.tv
                    if (tv != null && model != null) model.startRescue(tv)
                }
            },
            onDone = remember(model) { { if (model != null) model.stopRescue() } },
        )

        // tidiedCount counts records the app turned off itself, excluding home-screen apps.
        Step.HUB -> HubScreen(
            tv = state.tv,
            tidiedCount = state.done.records.offByUs().count { !Launchers.isHomeApp(it) },
            isFireTv = state.wizard.kind == TvKind.FIRE_TV,
            onTidy = remember(model) { { model?.openTidy() } },
            onRemote = remember(model) { { model?.openRemote() } },
            onFiles = remember(model) { { model?.openFiles() } },
            onSetHome = remember(model) { { model?.openHomeScreen() } },
            onRescue = remember(model) { { model?.openRestore() } },
            onGoDevices = remember(model) { { model?.navigateMainTab(2) } },
            onCheckup = remember(model) { { model?.openCheck() } },
            onClearSpace = remember(model) { { model?.openSpace() } },
            onBlockAds = remember(model) { { model?.openAds() } },
            onManageApps = remember(model) { { model?.openApps() } },
            onDesktop = remember(model) { { model?.openDesktop() } },
            onGoAppsAndFiles = remember(model) { { model?.navigateMainTab(3) } },
            onOpenSettings = LocalAppActions.current.settings,
            screen = state.tvScreen,
            onRefreshScreen = remember(model) { { model?.refreshTvScreen() } },
        )

        // Remote key, text, app launch and pin edits are passed straight to the model, and pin
        // moves carry a key and a delta.
        Step.REMOTE -> RemoteScreen(
            state = state.remote,
            name = state.tv?.title,
            onPress = remember(model) { { key -> model?.press(key) } },
            onType = remember(model) { { text -> model?.type(text) } },
            onOpenApp = remember(model) { { app -> model?.launchApp(app) } },
            onDismissNotice = remember(model) { { model?.dismissRemoteMessage() } },
            onToHub = remember(model) { { model?.toHub() } },
            onTogglePin = remember(model) { { key -> model?.togglePin(key) } },
            onMovePin = remember(model) { { key, delta -> model?.movePin(key, delta) } },
            onNavigate = remember(model) { { tab -> model?.navigateMainTab(tab) } },
        )

        // Retrying the app catalog goes to the hub first, then opens the apps step.
        Step.SEND_FILES -> SendFilesScreen(
            state = state.files,
            name = state.tv?.title,
            onSend = remember(model) { { paths -> model?.sendFiles(paths) } },
            onCancel = remember(model) { { id -> model?.cancelFile(id) } },
            onRetry = remember(model) { { id -> model?.retryFile(id) } },
            onToHub = remember(model) { { model?.toHub() } },
            navigation = state.remote,
            catalogLoading = state.filesShowApps,
            onOpenApp = remember(model) { { app -> model?.launchApp(app) } },
            onRetryApps = remember(model) { { model?.toHub(); model?.openApps() } },
            onRefreshCatalog = remember(model) { { model?.refreshLaunchableApps() } },
            onType = remember(model) { { text -> model?.type(text) } },
            onNavigate = remember(model) { { tab -> model?.navigateMainTab(tab) } },
            onDismissNotice = remember(model) { { model?.dismissRemoteMessage() } },
        )

        // Back is the only action here, and the kind is shown as chosen.
        Step.UNSUPPORTED -> UnsupportedScreen(onBack = remember(model) { { model?.back() } }, kind = state.wizard.kind)
        // Shows preparation for the chosen kind and mode. Ready hands control to the model.
        Step.GET_READY -> GetReadyScreen(
            kind = state.wizard.kind,
            mode = state.wizard.mode,
            onBack = remember(model) { { model?.back() } },
            onReady = remember(model) { { model?.ready() } },
        )
        // All connection input goes through a single event callback.
        Step.CONNECT -> ConnectScreen(
            state = state.connect,
            onEvent = remember(model) { { event -> model?.connect(event) } },
            onShareLogs = onShareLogs,
            currentTv = state.tv,
            onNavigate = remember(model) { { tab -> model?.navigateMainTab(tab) } },
            onBack = remember(model) { { model?.back() } },
        )


        // A non-null full app list selects the full-list screen, and otherwise the shorter grouped
        // review is shown.
        Step.REVIEW -> if (state.review.all != null) {
            val review = state.review
            AllAppsScreen(
                s = review,
                labels = state.labels,
                onToggle = remember(model) { { pkg -> model?.toggleApp(pkg) } },
                onUninstall = remember(model) { { on -> model?.setUninstall(on) } },
                onStart = remember(model) { { model?.startTidy() } },
                onClose = remember(model) { { model?.closeAllApps() } },
                onConfirmPermanent = remember(model) { { model?.confirmPermanent() } },
                onCancelPermanent = remember(model) { { model?.cancelPermanent() } },
            )
        } else {
            val review = state.review
            ReviewScreen(
                s = review,
                onToggleApp = remember(model) { { pkg -> model?.toggleApp(pkg) } },
                onToggleGroup = remember(model) { { group, on -> model?.toggleGroup(group, on) } },
                onStart = remember(model) { { model?.startTidy() } },
                onRetryBackup = remember(model) { { model?.retryBackup() } },
                onDone = remember(model) { { model?.toDone() } },
                onShowMore = remember(model) { { model?.showMoreApps() } },
                onAllApps = remember(model) { { model?.openAllApps() } },
                onUninstall = remember(model) { { on -> model?.setUninstall(on) } },
                onBack = remember(model) { { model?.back() } },
                tvName = state.tv?.title,
            )
        }

        // Turning off and uninstalling both use changeApp, with false for turning off and true for
        // uninstalling.
        Step.APPS -> AppsScreen(
            s = state.apps,
            labels = state.labels,
            tvName = state.tv?.title,
            onOpen = remember(model) { { pkg -> model?.openApp(pkg) } },
            onClose = remember(model) { { model?.closeApp() } },
            onTurnOff = remember(model) { { pkg -> model?.changeApp(pkg, false) } },
            onUninstall = remember(model) { { pkg -> model?.changeApp(pkg, true) } },
            onBack = remember(model) { { model?.toHub() } },
            onReload = remember(model) { { model?.refreshApps() } },
        )

        // Blocking passes the provider and a confirm flag. Replacing DNS can be cancelled.
        Step.ADS -> AdBlockScreen(
            s = state.ads,
            tvName = state.tv?.title,
            onBlock = remember(model) { { provider, confirm -> model?.blockAds(provider, confirm) } },
            onUnblock = remember(model) { { model?.unblockAds() } },
            onCancelReplace = remember(model) { { model?.cancelReplaceDns() } },
            onBack = remember(model) { { model?.toHub() } },
            onRetry = remember(model) { { model?.refreshAds() } },
        )

        // Clears caches, and re-reads space on retry.
        Step.SPACE -> SpaceScreen(
            s = state.space,
            tvName = state.tv?.title,
            labels = state.labels,
            onClear = remember(model) { { model?.clearCaches() } },
            onBack = remember(model) { { model?.toHub() } },
            onRetry = remember(model) { { model?.refreshSpace() } },
        )

        // Restoring moves to DONE first and then starts the restore, so its progress is seen on
        // the done screen that shows state.done.
        Step.TIDYING -> TidyingScreen(
            s = state.tidy,
            onRestore = remember(model) {
                {
                    model?.toDone()
                    model?.restoreEverything()
                }
            },
            onContinue = remember(model) { { model?.toDone() } },
            onShareLogs = onShareLogs,
        )

        // The preview installs the home app through installDaldaNoHome(true), while onInstall uses
        // the call with no argument.
        Step.HOME_SCREEN -> HomeScreenStep(
            s = state.home,
            disabledCount = state.tidy.disabledCount,
            onToggle = remember(model) { { pkg -> model?.toggleDock(pkg) } },
            onChoose = remember(model) { { choice -> model?.chooseHome(choice) } },
            onInstall = remember(model) { { model?.installDaldaNoHome() } },
            onSkip = remember(model) { { model?.skipHome() } },
            onAction = remember(model) { { action, confirm -> model?.homeAction(action, confirm) } },
            onContinue = remember(model) { { model?.homeContinue() } },
            onShareLogs = onShareLogs,
            onCancelPlayStore = remember(model) { { model?.cancelPlayStore() } },
            onOpenLook = remember(model) { { model?.openLook() } },
            onCloseLook = remember(model) { { model?.closeLook() } },
            onApplyLook = remember(model) { { look -> model?.applyLook(look) } },
            onApplyPhoto = remember(model) { { picked -> model?.applyPhoto(picked) } },
            onBack = remember(model) { { model?.back() } },
            onPreview = remember(model) { { model?.installDaldaNoHome(true) } },
            onMakeHome = remember(model) { { model?.makeDaldaNoHome() } },
        )

        // restoreMode is set when the wizard mode is RESTORE. Restore, start over and turning a
        // single app back on by key are all handled here.
        Step.DONE -> DoneScreen(
            tv = state.tv,
            s = state.done,
            disabledCount = state.tidy.disabledCount,
            restoreMode = state.wizard.mode == Mode.RESTORE,
            labels = state.labels,
            onRestore = remember(model) { { model?.restoreEverything() } },
            onCheckDebugging = remember(model) { { model?.checkDebuggingOff() } },
            onShareLogs = onShareLogs,
            onStartOver = remember(model) { { model?.startOver() } },
            onTurnOn = remember(model) { { key -> model?.turnOn(key) } },
            onMyTv = remember(model) { { model?.toHub() } },
        )
    }
}
