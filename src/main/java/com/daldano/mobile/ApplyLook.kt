package com.daldano.mobile

import com.daldano.core.ops.LauncherLook
import com.daldano.core.ops.LookFiles
import com.daldano.core.ops.TvShell

/** Sets the TV's input sources, then applies the look files. */
suspend fun TvShell.applyLook(files: LookFiles, model: WizardViewModel): Boolean {
    val look = LauncherLook(this)
    // Sources are set first; if this throws, no files are applied.
    look.configureSources(model.inputProfile())
    return look.apply(files)
}
