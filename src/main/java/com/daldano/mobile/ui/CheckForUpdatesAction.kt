/*
 * Wraps the view model's update check as a no-argument callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class CheckForUpdatesAction(private val viewModel: WizardViewModel) : () -> Unit {
  override fun invoke() = viewModel.checkForUpdates()
}
