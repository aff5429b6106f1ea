package com.daldano.mobile

import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.DesktopClient

import org.json.JSONObject

/** Reads the desktop JSON through [com.daldano.mobile.data.DesktopClient.read]. */
fun openDesktop(): suspend (TvShell) -> JSONObject =
    { shell -> DesktopClient(shell).read() }
