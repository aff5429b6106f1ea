package com.daldano.mobile

import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.net.Backend

/** The saved host when its port still answers, else null. */
suspend fun probeHost(tv: KnownTv, backend: Backend): String? =
    if (runCatching { backend.portOpen(tv.host) }.getOrDefault(false)) tv.host else null
