package com.daldano.mobile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.ops.FileSender
import com.daldano.core.ops.SendResult
import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.Trace
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel : ViewModel() {

    private val _ui = MutableStateFlow(UiState())

    /** Serializes access to the TV. */
    val tvLock = Mutex()

    private var shell: TvShell? = null

    private var sendJob: Job? = null

    val trace = Trace()

    /** Files accepted but not yet transferred. Insertion-ordered. */
    private val queued = LinkedHashMap<Int, PickedFile>()

    /** Picked files kept so they can be queued again without picking them anew. */
    private val retryable: MutableMap<Int, PickedFile> = mutableMapOf()

    private fun setItem(id: Int, f: (SendItem) -> SendItem) = _ui.update { state ->
        state.copy(files = state.files.copy(items = state.files.items.map { if (it.id == id) f(it) else it }))
    }

    private suspend fun drainQueue() {
        while (queued.isNotEmpty()) {
            val entry = queued.entries.first()
            val id = entry.key
            val file = entry.value
            // Removed before sending, so cancelling this id mid-transfer leaves the queue
            // unchanged and the item keeps its current status.
            queued.remove(id)
            val item = _ui.value.files.items.find { it.id == id }
            if (item?.status == SendStatus.CANCELLED) continue

            setItem(id) { it.copy(status = SendStatus.SENDING) }
            // Stays Disconnected if no shell could be obtained, which marks the item FAILED.
            var result: SendResult = SendResult.Disconnected

            // At most two attempts; a lost connection drops the shell so the next attempt reconnects.
            var attempt = 0
            while (attempt < 2) {
                // Reads the shell again only after reconnect() reports success.
                val tv = shell ?: if (reconnect()) shell else null
                if (tv == null) break
                result = tvLock.withLock {
                    val sender = FileSender(tv)
                    // If listing existing names fails, the send proceeds as if none were taken.
                    val taken = runCatching { sender.takenNames() }.getOrDefault(emptySet()).toMutableSet()
                    sender.send(file.name, file.size, file.open, taken) { copied ->
                        setItem(id) { it.copy(sent = copied) }
                    }
                }
                // Only Disconnected is retried; Sent and NoSpace are final.
                if (result !is SendResult.Disconnected) break
                shell = null
                attempt++
            }

            trace.line("send ${file.size} bytes: $result")

            setItem(id) { old ->
                when (val r = result) {
                    is SendResult.Sent -> old.copy(
                        sent = old.size,
                        status = SendStatus.SENT,
                        remotePath = r.remotePath.substringAfterLast('/'),
                    )
                    is SendResult.NoSpace -> old.copy(status = SendStatus.NO_SPACE)
                    SendResult.Disconnected -> old.copy(status = SendStatus.FAILED)
                }
            }
        }
        enterFiles()
    }

    /** Drops a file from the queue and marks it cancelled if it was still waiting. */
    fun cancelFile(id: Int) {
        queued.remove(id)
        setItem(id) { if (it.status == SendStatus.WAITING) it.copy(status = SendStatus.CANCELLED) else it }
    }

    /** Re-queues a file. Pass the PickedFile again if it is not in [retryable]. */
    fun retryFile(id: Int, file: PickedFile? = null) {
        val item = _ui.value.files.items.find { it.id == id } ?: return
        val pick = file ?: retryable[id] ?: return
        // Copies the snapshot read above, resetting progress to 0 whatever the current state.
        setItem(id) { item.copy(sent = 0L, status = SendStatus.WAITING) }
        queued[id] = pick
        // A running drain picks up the new entry, because its loop rechecks the queue.
        if (sendJob?.isActive != true) sendJob = viewModelScope.launch { drainQueue() }
    }

    private companion object
}
