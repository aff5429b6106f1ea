package com.daldano.mobile

import com.daldano.mobile.data.KnownTv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.update

/** Figures out which saved TVs are still at their saved address. */
suspend fun CoroutineScope.probeSaved(tvs: List<KnownTv>, model: WizardViewModel) {
    // Without a backend, online is left untouched.
    val backend = runCatching { model.real() }.getOrNull() ?: return
    // Probes run concurrently; failed ones yield null, duplicate hosts collapse.
    val reachable = tvs.map { tv -> async { probeHost(tv, backend) } }
        .awaitAll().filterNotNull().toSet()
    model._ui.update { it.copy(online = reachable) }
}
