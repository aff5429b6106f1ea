/*
 * Retries a connection to one saved TV until it connects or the attempts run out, then restores
 * the TV under the model's TV lock. Progress goes into the model's rescue UI state: the attempt
 * counter, a restoring flag, then either a finished result or a gave-up flag. On a successful
 * connection, the backend, shell, TV and action log are installed on the model before the restore
 * starts.
 */
package com.daldano.mobile

import com.daldano.core.flow.Attempt
import com.daldano.core.flow.FoundTv
import com.daldano.core.ops.Restorer
import com.daldano.core.ops.RestoreOutcome
import com.daldano.mobile.data.KnownTv

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Rescue mode. Keeps trying to connect one saved TV and, once connected, restores
 * everything the app changed on it.
 */
internal class StartRescue(
    private val saved: KnownTv,
    private val model: WizardViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val tv = FoundTv(saved.host, saved.title, saved.model, true)
        val backend = model.backendFor(tv)
        // Up to 120 attempts, 5 seconds apart.
        for (attempt in 1..120) {
            model._ui.update { it.copy(rescue = it.rescue.copy(attempts = attempt)) }
            // A thrown connect error counts as a failed attempt, the same as a result that is not
            // CONNECTED. The empty lambda ignores whatever the callback reports.
            val link = runCatching { backend.connect(tv) {} }.getOrNull()
            val shell = link?.shell
            if (link == null || link.attempt != Attempt.CONNECTED || shell == null) {
                // With 120 attempts and 5-second waits, giving up takes at least 600 seconds plus
                // the time spent connecting.
                delay(5000L)
            } else {
                model.backend = backend
                model.shell = shell
                model.found = tv
                val lg = model.store.actionLog(saved.serial)
                model.log = lg
                model._ui.update { it.copy(rescue = it.rescue.copy(restoring = true)) }
                // tvLock makes the restore wait for other locked TV work. A thrown exception
                // yields null, which gets the "dropped off" message; a cancellation ends the rescue.
                val restore = runCatching { model.tvLock.withLock { Restorer(shell, lg).run() } }
                    .onFailure { if (it is CancellationException) throw it }.getOrNull()
                model.trace.line("rescue: $restore")
                // Done is full success. Partial reports how many apps stayed off, so three gives
                // "3 apps wouldn't turn back on". Null or any other outcome is treated as the TV
                // dropping off.
                val finished = when (restore) {
                    is RestoreOutcome.Done ->
                        RestoreUi.Finished(
                            "Your TV answered and everything DaldaNo changed is back on. Restart the TV if it still looks stuck.",
                            true,
                        )
                    is RestoreOutcome.Partial ->
                        RestoreUi.Finished("${restore.stillOff.size} apps wouldn't turn back on. Tap Try again.", false)
                    else ->
                        RestoreUi.Finished("The TV dropped off again. Tap Try again.", false)
                }
                model._ui.update { it.copy(rescue = it.rescue.copy(restoring = false, result = finished)) }
                // Returns after the first connected attempt whatever the restore outcome, so no
                // further retry happens here.
                return
            }
        }
        // Reached only when all 120 attempts failed to connect.
        model._ui.update { it.copy(rescue = it.rescue.copy(gaveUp = true)) }
    }
}
