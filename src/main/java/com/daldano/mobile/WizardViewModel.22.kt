package com.daldano.mobile

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.core.lists.AppLabels
import com.daldano.core.lists.DebloatList
import com.daldano.core.ops.ActionLog
import com.daldano.core.ops.RestoreOutcome
import com.daldano.core.ops.Restorer
import com.daldano.core.ops.TvShell
import com.daldano.core.ops.TvSnapshot
import com.daldano.mobile.data.Trace
import com.daldano.mobile.net.Backend
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WizardViewModel : ViewModel() {
    private val _ui = MutableStateFlow(UiState())
    private var shell: TvShell? = null
    private var backend: Backend? = null
    private var list: DebloatList? = null
    private var snapshot: TvSnapshot? = null
    private var log: ActionLog? = null
    private val trace = Trace()
    /** Held around shell work on the TV so a one-app turn-on and other TV commands never overlap. */
    private val tvLock = Mutex()

    fun turnOn(pkg: String) {
        val log = log ?: return
        // Ignore the tap if this package is already turning on or a full restore is running.
        if (pkg in _ui.value.done.turningOn || _ui.value.done.restore is RestoreUi.Running) return
        // Mark the package before launching, so a second tap is turned away at once.
        _ui.update { it.copy(done = it.done.copy(turningOn = it.done.turningOn + pkg)) }
        viewModelScope.launch {
            var outcome: RestoreOutcome? = null
            // If the TV dropped mid-run, reconnect and retry once.
            var attempt = 0
            while (attempt < 2) {
                // Use the current shell, or reconnect and use the new one; null means no TV, so
                // the loop stops.
                val live = shell ?: if (reconnect()) shell!! else null
                if (live == null) break
                outcome = tvLock.withLock { Restorer(live, log).enableOnly(setOf(pkg)) }
                if (outcome !is RestoreOutcome.Disconnected) break
                // Dropping the dead shell makes the second attempt reconnect; there are at most
                // two attempts.
                shell = null
                attempt++
            }
            trace.line("turn on $pkg: $outcome")
            // Name falls back from stored labels, to the tidy order's label, to AppLabels.
            val name = _ui.value.labels[pkg] ?: _ui.value.tidy.order.firstOrNull { it.pkg == pkg }?.label ?: AppLabels.label(pkg)
            // A null outcome (no shell could be reached) gets the same message as a disconnect.
            val next = when (outcome) {
                is RestoreOutcome.Done -> RestoreUi.Finished("$name is back on.", true)
                is RestoreOutcome.Partial -> RestoreUi.Finished("$name wouldn't turn back on. Try again, or use Restore everything.", false)
                else -> RestoreUi.Finished("The TV stopped answering. Check it's on and on the same network, then try again.", false)
            }
            // The package leaves turningOn whatever the outcome, so it can be tried again.
            _ui.update { it.copy(done = it.done.copy(records = log.records(), turningOn = it.done.turningOn - pkg, restore = next)) }
        }
    }

    // ---------- export logs ----------

    fun exportLogs(dir: File, appVersion: String): File {
        val tv = _ui.value.tv
        val header = buildString {
            appendLine("DaldaNo $appVersion on Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            if (tv != null) appendLine("TV: ${tv.model}, Android ${tv.release} (SDK ${tv.sdk}), list: ${list?.id ?: "none"}")
            appendLine("step: ${_ui.value.wizard.step}, connect: ${_ui.value.connect::class.simpleName}")
        }
        val files = LinkedHashMap<String, String>()
        log?.records()?.let { records ->
            files["actions"] = records.joinToString("\n") { "${it.ts} ${it.op} ${it.phase} ${it.target} ${it.detail ?: ""}" }
        }
        val result = trace.export(
            header,
            files,
            listOfNotNull(tv?.serial, snapshot?.info?.serial),
        )
        dir.mkdirs()
        // Always the same file name, so each export replaces the last.
        return File(dir, "daldano-log.txt").also { it.writeText(result) }
    }

    override fun onCleared() {
        backend?.close(shell)
    }

    private companion object

    /** Wraps a shell so each run holds [tvLock]; the other calls pass straight through. */
    private inner class LockedShell(private val s: TvShell) : TvShell {
        override suspend fun run(command: String) = tvLock.withLock { s.run(command) }
        override suspend fun openSession() = s.openSession()
        override suspend fun pull(remotePath: String) = s.pull(remotePath)
        override suspend fun push(bytes: ByteArray, remotePath: String) = s.push(bytes, remotePath)
        override suspend fun pushStream(source: InputStream, size: Long, remotePath: String, onProgress: (Long) -> Unit) = s.pushStream(source, size, remotePath, onProgress)
    }

    private enum class Stage { KEEP_STOCK, COMPATIBILITY }
}
