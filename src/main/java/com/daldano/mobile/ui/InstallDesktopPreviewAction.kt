/*
 * Wraps the view model's installDesktopPreview call as a no-argument callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class InstallDesktopPreviewAction(private val viewModel: WizardViewModel) : () -> Unit {
  override fun invoke() = viewModel.installDesktopPreview()
}
