/*
 * Wraps the view model's dismissProblem call as a no-argument callback.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class DismissProblemAction(private val viewModel: WizardViewModel) : () -> Unit {
  override fun invoke() = viewModel.dismissProblem()
}
