/*
 * Passes a desktop string to the view model's saveDesktop as a callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class SaveDesktopAction(private val viewModel: WizardViewModel) : (String) -> Unit {
  override fun invoke(desktop: String) = viewModel.saveDesktop(desktop)
}
