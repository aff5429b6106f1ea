package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.flow.WizardEvent
import com.daldano.core.ops.FileSender
import com.daldano.core.ops.TvConnectionLost
import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.KnownTv
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel : ViewModel() {
    private val queued = LinkedHashMap<Int, PickedFile>()
    private val retryable = mutableMapOf<Int, PickedFile>()
    private var sendJob: Job? = null
    private var rescueJob: Job? = null
    private var nextFileId = 0
    private var shell: TvShell? = null
    private val trace = Trace()
    private val _ui = MutableStateFlow(UiState())
    private val tvLock = Mutex()

    private companion object

    /** Run [block] on a live shell under [tvLock], reconnecting when no shell is open.
     *  A lost connection drops the shell and is tried again, at most two attempts in all.
     *  Returns null when no shell can be had. */
    private suspend fun <T> withShell(block: suspend (TvShell) -> T): T? {
        repeat(2) {
            // Reconnect happens outside tvLock; only the block runs under the lock.
            var current = shell ?: if (reconnect()) shell else null
            if (current == null) return null
            try {
                return tvLock.withLock { block(current) }
            } catch (e: TvConnectionLost) {
                // Dropping the shell makes the second attempt reconnect instead of reusing the
                // lost one.
                trace.line("lost: ${e.message}"); shell = null
            }
        }
        return null
    }

    // ── Rescue ────────────────────────────────────────────────────────────────
    fun startRescue(saved: KnownTv) {
        wizard(WizardEvent.OpenRescue)
        // Cancelling first keeps a single rescue loop running.
        rescueJob?.cancel()
        _ui.update { it.copy(rescue = RescueState(saved)) }
        rescueJob = viewModelScope.launch { rescueLoop(saved, shell) }
    }

    fun recheck() {
        _ui.update { it.copy(check = it.check.copy(error = null)) }
        runCheck()
    }

    fun stopRescue() {
        rescueJob?.cancel()
        wizard(WizardEvent.Back)
    }

    // ── Files screen ─────────────────────────────────────────────────────────
    private fun enterFiles() {
        if (_ui.value.files.busy) return
        viewModelScope.launch {
            // Without an open shell, free space is left as it was, with no reconnect.
            val s = shell ?: return@launch
            // A failed query shows as null free space rather than an error.
            val free = runCatching { tvLock.withLock { FileSender(s).freeBytes() } }.getOrNull()
            _ui.update { it.copy(files = it.files.copy(freeBytes = free)) }
        }
    }

    /** Add the chosen files to the send list and the queue; starts draining the
     *  queue unless a send is already running. Queued files are also kept as retryable. */
    fun sendFiles(picked: List<PickedFile>) {
        if (picked.isEmpty()) return
        // Ids come from a counter that only grows, so they stay unique across calls and never
        // collide as map keys.
        val items = picked.map { SendItem(nextFileId++, it.name, it.size) }
        // Pairs each new id with the picked file at the same index.
        val files = items.indices.associate { item ->
            items[item].id to picked[item]
        }
        _ui.update { it.copy(files = it.files.copy(items = it.files.items + items)) }
        // While a send is active the files are only queued, so no second drain job is started.
        if (sendJob?.isActive == true) {
            queued.putAll(files)
            retryable.putAll(files)
        } else {
            queued.putAll(files)
            retryable.putAll(files)
            sendJob = viewModelScope.launch { drainQueue() }
        }
    }

}
