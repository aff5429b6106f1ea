package com.daldano.mobile

import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.DesktopClient

import org.json.JSONObject

/** Reads the desktop JSON through [DesktopClient.read]. */
fun readDesktop(): suspend (TvShell) -> JSONObject =
    { shell -> DesktopClient(shell).read() }
