package com.daldano.mobile

import com.daldano.core.ops.TvReader
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot

/** Takes a fresh snapshot directly from the TV. */
fun loadAppsFresh(): suspend (TvShell) -> TvSnapshot =
    { shell -> TvReader.snapshot(shell) }
