package com.daldano.mobile

import com.daldano.core.ops.LookFiles

/** Builds the look's files, or null when that fails. */
suspend fun makeLookFiles(make: suspend () -> LookFiles): LookFiles? =
    runCatching { make() }.getOrNull()
