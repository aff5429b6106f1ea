/*
 * Wraps the view model's openDesktop call as a no-argument callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class OpenDesktopAction(private val viewModel: WizardViewModel) : () -> Unit {
  override fun invoke() = viewModel.openDesktop()
}
