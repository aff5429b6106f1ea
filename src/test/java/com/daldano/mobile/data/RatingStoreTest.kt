/*
 * Checks the rating prompt's timing against a file-backed store and a clock the test moves by
 * hand. The prompt may be shown twice, the second time at least one gap after the first, and never
 * after an answer.
 */
package com.daldano.mobile.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RatingStoreTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun asksAtMostTwiceAMonthApartAndNeverAfterAnAnswer() {
        var now = 1_000L
        val file = dir.root.resolve("rating.json")
        val store = RatingStore(file) { now }
        // Each call builds a new RatingStore on the same file, so the asks recorded through
        // `store` must be read back from disk.
        fun ask() = RatingPolicy.shouldAsk(RatingStore(file) { now }.read(), now, goodMoment = true, busy = false)
        assertTrue(ask())
        // Being busy blocks the prompt even at a good moment.
        assertFalse(RatingPolicy.shouldAsk(store.read(), now, goodMoment = true, busy = true))
        store.recordAsk()
        // One millisecond short of the gap is still too early; adding that millisecond makes the
        // wait exactly GAP_MS, which is enough.
        now += RatingPolicy.GAP_MS - 1
        assertFalse(ask())
        now += 1
        assertTrue(ask())
        store.recordAsk()
        now += RatingPolicy.GAP_MS
        // After two asks the prompt stays off, even a full gap later.
        assertFalse(ask())

        // A separate file keeps this answered store apart from the two asks above.
        val answered = RatingStore(dir.root.resolve("other.json")) { now }
        answered.recordDone()
        assertFalse(RatingPolicy.shouldAsk(answered.read(), now, goodMoment = true, busy = false))
    }
}
