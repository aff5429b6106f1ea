package com.daldano.mobile.ui

import android.graphics.Bitmap
import com.daldano.mobile.data.FeedbackDraft
import com.daldano.mobile.data.RatingStore
import com.daldano.mobile.data.SelfUpdate
import com.daldano.mobile.data.ShareStats

/**
 * The things the screens ask of the outside world, handed in as callbacks.
 */
class Host(
    /** Sends a feedback draft; the flag says whether diagnostics go with it. */
    val sendFeedback: suspend (FeedbackDraft, includeDiagnostics: Boolean) -> Boolean,
    val renderCard: (ShareStats) -> Bitmap,
    val shareCard: (ShareStats) -> Unit,
    val openStar: () -> Unit,
    /** Opens a link. */
    val openUrl: (String) -> Unit = {},
    /** Where the rating prompt's answers go; may be null. */
    val rating: RatingStore? = null,
    /** Asks for an in-app review. */
    val requestReview: () -> Unit = {},
    /** Whether analytics is on; defaults off. */
    val analyticsEnabled: () -> Boolean = { false },
    val setAnalyticsEnabled: (Boolean) -> Unit = {},
    /** Whether analytics traffic is marked as test traffic; defaults off. */
    val analyticsTestTraffic: () -> Boolean = { false },
    val setAnalyticsTestTraffic: (Boolean) -> Unit = {},
    /** Reports the screen now showing. */
    val recordScreen: (String) -> Unit = {},
    /** Self-update state; may be null. */
    val selfUpdate: SelfUpdate? = null,
    /** Starts installing the downloaded update. */
    val installUpdate: () -> Unit = {},
)
