package com.daldano.mobile

import com.daldano.core.ops.Commands
import com.daldano.core.ops.Parse
import com.daldano.core.ops.TvShell

// Resolves the component of the TV's current HOME activity.
internal suspend fun homeActivity(shell: TvShell): String? =
    Parse.component(shell.run(Commands.RESOLVE_HOME))
