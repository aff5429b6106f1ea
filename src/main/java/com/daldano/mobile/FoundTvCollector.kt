/*
 * Forwards each TV the flow emits to the wizard model as a found event, one connect call per
 * value.
 */
package com.daldano.mobile

import com.daldano.core.flow.ConnectEvent
import com.daldano.core.flow.FoundTv

import kotlinx.coroutines.flow.FlowCollector

internal class FoundTvCollector(private val model: WizardViewModel) : FlowCollector<FoundTv> {
    override suspend fun emit(value: FoundTv) {
        model.connect(ConnectEvent.Found(value))
    }
}
