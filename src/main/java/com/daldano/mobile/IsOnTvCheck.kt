package com.daldano.mobile

import com.daldano.core.ops.Commands
import com.daldano.core.ops.Parse
import com.daldano.core.ops.TvShell

/** Whether the TV reports [pkg] among its installed packages. */
fun isOnTvCheck(pkg: String): suspend (TvShell) -> Boolean =
    { shell -> pkg in Parse.packages(shell.run(Commands.isInstalled(pkg))) }
