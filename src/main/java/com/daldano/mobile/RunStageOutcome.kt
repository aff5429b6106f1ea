/*
 * Turns a stage block into a function of a TV shell. Each call wraps the shell with the log, SDK
 * level, the model's input profile and a wait driven by the backend, then returns the block's
 * outcome.
 */
package com.daldano.mobile

import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.HandoverOutcome
import com.daldano.core.ops.HomeStages
import com.daldano.core.ops.TvShell
import com.daldano.mobile.net.Backend

internal class RunStageOutcome(
    private val block: suspend (HomeStages) -> HandoverOutcome,
    private val lg: ActionLog,
    private val sdk: Int,
    private val model: WizardViewModel,
    private val backend: Backend,
) : suspend (TvShell) -> HandoverOutcome {
    /**
     * The input profile is read from the model on every invocation, not when this object is built.
     */
    override suspend fun invoke(shell: TvShell): HandoverOutcome =
        block(
            HomeStages(
                tv = shell,
                log = lg,
                sdk = sdk,
                sourceConfig = model.inputProfile(),
                sleep = SaveWaitDelay(backend),
            ),
        )
}
