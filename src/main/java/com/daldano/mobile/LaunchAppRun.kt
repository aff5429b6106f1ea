package com.daldano.mobile

import com.daldano.core.ops.Remote
import com.daldano.core.ops.TvApp

/** Opens another app by its launcher component. */
fun launchAppRun(app: RemoteApp): suspend (Remote) -> Unit =
    { remote -> remote.launch(TvApp(app.pkg, app.component)) }
