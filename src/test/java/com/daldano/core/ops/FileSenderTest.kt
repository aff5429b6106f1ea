/*
 * Checks FileSender, which copies a stream into /sdcard/Download/DaldaNo on the TV and reports
 * progress in bytes. The set of taken names steers it to a free name, and a size above freeBytes
 * gives NoSpace.
 */
package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class FileSenderTest {

    @Test
    fun sendsUnderAFreeNameAndRefusesWhatDoesNotFit() = runTest {
        val tv = FakeTv.tclG06()
        val sender = FileSender(tv)
        val bytes = "holiday".toByteArray()
        val taken = sender.takenNames().toMutableSet()
        var progress = 0L
        val first = sender.send("photo.jpg", bytes.size.toLong(), { bytes.inputStream() }, taken) { progress = it }
        assertEquals(SendResult.Sent("/sdcard/Download/DaldaNo/photo.jpg"), first)
        // Progress ends at the full seven bytes of "holiday".
        assertEquals(bytes.size.toLong(), progress)
        // A second file of the same name keeps the first.
        val again = sender.send("photo.jpg", 7, { bytes.inputStream() }, sender.takenNames().toMutableSet()) {}
        // photo.jpg is taken, so the copy is named photo (2).jpg.
        assertEquals(SendResult.Sent("/sdcard/Download/DaldaNo/photo (2).jpg"), again)
        assertEquals(setOf("photo.jpg", "photo (2).jpg"), sender.takenNames())
        val tooBig = sender.freeBytes()!! + 1
        // The opener throws if it is called, so NoSpace has to be decided before the stream is
        // opened.
        assertEquals(SendResult.NoSpace, sender.send("movie.mkv", tooBig, { error("not opened") }, taken) {})
    }
}
