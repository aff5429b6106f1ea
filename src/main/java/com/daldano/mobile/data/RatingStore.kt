package com.daldano.mobile.data

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** How often the rating prompt was shown, when last, and whether it was answered. */
@Serializable
data class RatingState(val asks: Int = 0, val lastAskAt: Long = 0, val done: Boolean = false)

/** Keeps the [RatingState] that [RatingPolicy] decides on, in [file]. */
class RatingStore(private val file: File, private val now: () -> Long = System::currentTimeMillis) {
    /** A missing or unreadable file reads as never asked. */
    fun read(): RatingState = runCatching { Json.decodeFromString(RatingState.serializer(), file.readText()) }.getOrDefault(RatingState())

    fun recordAsk() = write(read().let { it.copy(asks = it.asks + 1, lastAskAt = now()) })

    fun recordDone() = write(read().copy(done = true))

    private fun write(state: RatingState) {
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(Json.encodeToString(RatingState.serializer(), state))
        }
    }
}
