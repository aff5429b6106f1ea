package com.daldano.mobile.data

import com.daldano.core.flow.Step
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import kotlin.collections.ArrayDeque

/**
 * Anonymous usage analytics.
 *
 * Every event passes [allowed] before it is queued, so only allowlisted
 * values are recorded. Sessions rotate when the app returns to the
 * foreground after 30 minutes or more in the background, and on
 * [setEnabled], which also drops everything still queued.
 */
class Analytics(
    private val scope: CoroutineScope,
    private val version: String,
    private val sdk: Int,
    private val post: (String) -> Boolean,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val installation: () -> String = { "" },
    private val traffic: () -> String = { "test" },
    private val macAddress: () -> String = { "" },
    private val elapsed: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    enum class Event {
        APP_OPEN,
        SCREEN_VIEW,
        CONNECTION_RESULT,
        TIDY_COMPLETE,
        FILE_SEND_RESULT,
        UPDATE_CHECK,
        FEEDBACK_SUBMIT,
        /** Periodic foreground-duration sample — value empty, seconds only. */
        HEARTBEAT,
        /** Emitted at each background transition with the foreground segment. */
        SESSION_DURATION,
    }

    private val pending = ArrayDeque<Entry>()
    private val sending = Mutex()
    private var session = UUID.randomUUID().toString()
    private var fallbackInstall = UUID.randomUUID().toString()
    private var sequence = 0
    private var enabled = false
    private var foreground = false
    private var lastBackground = 0L
    private var drainJob: Job? = null
    private var scheduled = false
    private var heartbeat: Job? = null
    private var tick = 0L
    private var remainder = 0L

    @Synchronized
    fun onForeground() {
        if (foreground) return
        foreground = true
        // A zero lastBackground means this is the first foreground since creation, which always
        // starts a new session.
        if (lastBackground == 0L || elapsed() - lastBackground >= IDLE_CAP_MS) {
            drainJob?.cancel()
            scheduled = false
            session = UUID.randomUUID().toString()
            sequence = 0
            // Entries from the old session are discarded, and its drain job was cancelled above,
            // so they are never sent.
            pending.clear()
            record(Event.APP_OPEN)
        }
        // Resetting the tick keeps background time out of the next sample.
        tick = elapsed()
        remainder = 0
        startHeartbeat()
    }

    private fun startHeartbeat() {
        heartbeat?.cancel()
        if (!enabled || !foreground) return
        heartbeat = scope.launch {
            // The first heartbeat comes one full interval after foregrounding.
            delay(HEARTBEAT_MS)
            while (true) {
                // Runs under the same monitor as the synchronized methods.
                synchronized(this@Analytics) { duration(Event.HEARTBEAT) }
                flush()
                delay(HEARTBEAT_MS)
            }
        }
    }

    @Synchronized
    fun onBackground() {
        if (!foreground) return
        // Must run before foreground is cleared, because duration does nothing when not in the
        // foreground.
        duration(Event.SESSION_DURATION)
        foreground = false
        lastBackground = elapsed()
        heartbeat?.cancel()
        heartbeat = null
        // onBackground holds the monitor and cannot suspend, so the flush is launched.
        scope.launch { flush() }
    }

    /** Foreground time elapsed since the last call, capped at 120 seconds,
     * carrying the sub-second remainder so sampling jitter cannot lose time. */
    private fun duration(event: Event) {
        if (!enabled || !foreground) return
        val now = elapsed()
        // Example: a 59,400 ms gap plus 800 ms carried gives 60,200 ms, so 60 seconds are sent and
        // 200 ms carry to the next sample. A negative gap counts as zero.
        val elapsedMs = (now - tick).coerceAtLeast(0) + remainder
        tick = now
        remainder = elapsedMs % 1000
        // Time beyond 120 seconds in one sample is dropped; only the sub-second remainder carries
        // over.
        enqueue(event, "", (elapsedMs / 1000).coerceAtMost(120).toInt())
    }

    var isEnabled: Boolean get() = enabled; set(value) = setEnabled(value)

    @Synchronized
    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        drainJob?.cancel()
        scheduled = false
        pending.clear()
        session = UUID.randomUUID().toString()
        sequence = 0
        // When installation() is empty, events before and after a toggle carry different install
        // ids.
        fallbackInstall = UUID.randomUUID().toString()
        heartbeat?.cancel()
        if (enabled && foreground) {
            tick = elapsed()
            remainder = 0
            record(Event.APP_OPEN)
            startHeartbeat()
        }
    }

    @Synchronized
    fun record(event: Event, value: String = "") {
        if (!enabled || !allowed(event, value)) return
        enqueue(event, value, 0)
    }

    private fun enqueue(event: Event, value: String, seconds: Int) {
        // The queue holds at most 100 entries, and the oldest are dropped first.
        while (pending.size >= 100) pending.removeFirst()
        pending.addLast(
            Entry(UUID.randomUUID().toString(), now(), event, value, sequence++, seconds)
        )
        scheduleLocked()
    }

    private fun scheduleLocked() {
        if (scheduled) return
        scheduled = true
        // The job remembers its session so that, after a rotation, it neither clears the new
        // session's scheduled flag nor reschedules.
        val current = session
        drainJob = scope.launch {
            var drained = false
            try {
                delay(2_000)
                drained = flush()
                // Draining stops at the first failed post. Remaining entries wait until the next
                // enqueue schedules another drain or a heartbeat or background flush runs.
                while (
                    drained &&
                    synchronized(this@Analytics) {
                        enabled && session == current && pending.isNotEmpty()
                    }
                ) {
                    drained = flush()
                }
            } finally {
                synchronized(this@Analytics) {
                    if (session == current) {
                        scheduled = false
                        if (drained && enabled && pending.isNotEmpty()) scheduleLocked()
                    }
                }
            }
        }
    }

    suspend fun flush(): Boolean {
        sending.withLock {
            // The queue is read under the monitor, but the network call runs outside it, so
            // recording is never blocked by a slow post.
            val batch: Pair<String, List<Entry>> = synchronized(this) {
                while (
                    pending.isNotEmpty() && now() - pending.first().at > MAX_RETENTION_MS
                ) pending.removeFirst()
                // Returns from flush. An empty or disabled queue counts as success.
                if (!enabled || pending.isEmpty()) return true
                // Sends at most 50 entries per post.
                session to pending.take(50)
            }
            val body = JSONObject()
                .put("schema_version", 3)
                .put("app", "daldano_mobile")
                .put("app_version", version)
                .put("android_sdk", sdk)
                .put("session_id", batch.first)
                .put("install_id", installation().ifEmpty { fallbackInstall })
                .put("mac", macAddress())
                .put("traffic", traffic())
                .put(
                    "events",
                    JSONArray().apply {
                        batch.second.forEach { entry ->
                            put(
                                JSONObject()
                                    .put("event_id", entry.id)
                                    .put("occurred_at", entry.at)
                                    .put("name", entry.event.name.lowercase())
                                    .put("value", entry.value)
                                    .put("sequence", entry.sequence)
                                    .put("foreground_seconds", entry.seconds)
                            )
                        }
                    },
                )
                .toString()
            val delivered = runCatching {
                // Checked again just before posting, so a batch is not sent after disabling or
                // after the session rotated. A throwing post counts as not delivered.
                synchronized(this) { enabled && session == batch.first } && post(body)
            }.getOrDefault(false)
            if (delivered) {
                synchronized(this) {
                    val ids = batch.second.map(Entry::id).toSet()
                    // Removal is by id because the queue may have been trimmed or extended while
                    // the post was in flight.
                    pending.removeAll { it.id in ids }
                }
            }
            return delivered
        }
    }

    private data class Entry(
        val id: String,
        val at: Long,
        val event: Event,
        val value: String,
        val sequence: Int,
        val seconds: Int,
    )

    companion object {
        // Emptied → configured==false → posting is a silent no-op.
        private const val ENDPOINT = "https://api.metrics.example/tv/analytics"
        val configured get() = ENDPOINT.isNotEmpty()
        // Returning to the foreground within 30 minutes continues the
        // session; a longer background time rotates it.
        private const val IDLE_CAP_MS = 30 * 60_000L
        // Queued events older than a day are dropped before sending.
        private const val MAX_RETENTION_MS = 24 * 60 * 60_000L
        // Cadence between heartbeats while foregrounded.
        private const val HEARTBEAT_MS = 60_000L

        fun allowed(event: Event, value: String): Boolean = when (event) {
            Event.APP_OPEN, Event.TIDY_COMPLETE, Event.HEARTBEAT,
            Event.SESSION_DURATION -> value.isEmpty()
            Event.SCREEN_VIEW ->
                value in Step.entries.map { it.name.lowercase() } ||
                    value in setOf("settings", "desktop")
            Event.CONNECTION_RESULT -> value in setOf("connected", "denied", "unreachable", "failed")
            Event.FILE_SEND_RESULT -> value in setOf("sent", "failed", "no_space", "cancelled")
            Event.UPDATE_CHECK -> value in setOf("current", "available", "failed", "unconfigured")
            Event.FEEDBACK_SUBMIT -> value in setOf("success", "failed", "unconfigured")
        }

        fun post(body: String): Boolean {
            if (!configured) return false
            val connection = URL(Servers.url(ENDPOINT)).openConnection() as HttpURLConnection
            return try {
                connection.requestMethod = "POST"
                // Redirects are never followed.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 5_000
                connection.readTimeout = 5_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, which matches the declared charset.
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Any of these statuses counts as delivered.
                connection.responseCode in setOf(200, 202, 204)
            } finally {
                // Runs even when writing or reading the response throws.
                connection.disconnect()
            }
        }
    }
}
