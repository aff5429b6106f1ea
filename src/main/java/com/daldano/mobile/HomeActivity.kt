package com.daldano.mobile

import com.daldano.core.ops.Parse
import com.daldano.core.ops.TvShell

// Resolves the component of the TV's current HOME activity.
internal suspend fun homeActivity(shell: TvShell): String? =
    Parse.component(shell.run("cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.HOME"))
