/*
 * Wraps the view model's undoDesktop call as a no-argument callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class UndoDesktopAction(private val viewModel: WizardViewModel) : () -> Unit {
  override fun invoke() = viewModel.undoDesktop()
}
