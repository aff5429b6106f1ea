package com.daldano.mobile

import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.DnsState
import com.daldano.core.ops.PrivateDns
import com.daldano.core.ops.TvShell

// Reads the TV's current private DNS state.
internal suspend fun readDns(shell: TvShell, lg: ActionLog): DnsState =
    PrivateDns(shell, lg).read()
