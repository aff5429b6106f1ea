package com.daldano.mobile.ui

import com.daldano.mobile.data.UpdateInfo

/** Grouped app-level callbacks; each one does nothing by default. */
internal class AppActions(
  val settings: () -> Unit = {},
  val downloadUpdate: (UpdateInfo) -> Unit = {},
  val feedback: (FeedbackRequest) -> Unit = {},
  val shareCard: () -> Unit = {},
  val openUrl: (String) -> Unit = {},
  val rate: () -> Unit = {},
)
