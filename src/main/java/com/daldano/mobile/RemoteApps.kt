package com.daldano.mobile

import com.daldano.core.ops.Remote
import com.daldano.core.ops.TvApp

// Lists the apps installed on the TV.
internal suspend fun remoteApps(remote: Remote): List<TvApp> = remote.apps()
