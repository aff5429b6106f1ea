package com.daldano.mobile

import android.graphics.Bitmap
import com.daldano.core.flow.ConnectState
import com.daldano.core.flow.Wizard
import com.daldano.mobile.data.DesktopState
import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.data.UpdateInfo
import com.daldano.mobile.data.UpdateStatus

/**
 * The whole screen, described as data.
 */
data class UiState(
    val languageCode: String = "en",      // the app's language
    val settingsUpdate: UpdateStatus = UpdateStatus.Idle, // the app checking/setting itself up to date
    val wizard: Wizard = Wizard(),
    val connect: ConnectState = ConnectState.Scanning(),
    val tv: TvSummary? = null,          // the TV the user picked
    val review: ReviewState = ReviewState(),
    val tidy: TidyState = TidyState(),
    val home: HomeState = HomeState.Offer(),
    val done: DoneState = DoneState(),
    val problem: String? = null,
    val labels: Map<String, String> = emptyMap(),
    val update: UpdateInfo? = null,
    val savedTvs: List<KnownTv> = emptyList(),
    val online: Set<String> = emptySet(),
    val remote: RemoteState = RemoteState(),
    val files: FilesState = FilesState(),
    val filesShowApps: Boolean = false,
    val check: CheckState = CheckState(),
    val space: SpaceState = SpaceState(),
    val ads: AdsState = AdsState(),
    val apps: AppsState = AppsState(),
    val rescue: RescueState = RescueState(),
    val desktop: DesktopState? = null,
    val tvScreen: Bitmap? = null,
    val icons: Map<String, String> = emptyMap(),
)
