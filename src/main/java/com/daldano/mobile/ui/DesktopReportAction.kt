/*
 * Wraps the view model's desktopReport call as a no-argument callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class DesktopReportAction(private val viewModel: WizardViewModel) : () -> Unit {
  override fun invoke() = viewModel.desktopReport()
}
