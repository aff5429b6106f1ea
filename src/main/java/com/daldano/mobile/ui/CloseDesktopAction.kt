/*
 * Wraps the view model's closeDesktop call as a no-argument callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class CloseDesktopAction(private val viewModel: WizardViewModel) : () -> Unit {
  override fun invoke() = viewModel.closeDesktop()
}
