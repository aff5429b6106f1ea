/*
 * Adapts a location and a current-skin flag into the view model's desktopEvidence call.
 */
package com.daldano.mobile.ui

import com.daldano.mobile.WizardViewModel

internal class DesktopEvidenceAction(private val viewModel: WizardViewModel) : (String, Boolean) -> Unit {
  override fun invoke(location: String, currentSkin: Boolean) = viewModel.desktopEvidence(location, currentSkin)
}
