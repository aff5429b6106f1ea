package com.daldano.mobile

import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.TvScreenCapture

import kotlinx.coroutines.flow.update

/** Captures the TV screen and shows the frame, unless the shell or the selected
 *  TV changed while capturing. */
internal suspend fun WizardViewModel.refreshTvScreen(target: TvShell, device: String) {
    val bmp = TvScreenCapture.capture(target)
    // Identity check on the shell: a new shell object for the same serial still drops the frame.
    if (shell === target && _ui.value.tv?.serial == device) {
        _ui.update { it.copy(tvScreen = bmp) }
    }
}
