/*
 * Renders the share card for a set of stats into a folder and checks the result. The saved file
 * has a fixed name, starts with the PNG signature and is 1080 pixels wide. The caption text is
 * built from the same stats.
 */
package com.daldano.mobile.data

import android.content.Context
import android.graphics.BitmapFactory
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareCardTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun savesThePngOfTheStats() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The stats are 3 apps turned off, a TV model, 420 MB freed, a true flag and three
        // package/label pairs.
        val stats = ShareStats(3, "TCL 55C645", 420, true, listOf("com.ads" to "Ads", "com.news" to "News", "com.x" to "X"))
        val file = ShareCard(context, emptyMap()).save(stats, dir.root.resolve("share"))
        assertEquals("daldano-card.png", file.name)
        // The first four bytes of any PNG file are 0x89 followed by "PNG".
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), file.readBytes().copyOf(4))
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and decodes no
        // pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, size)
        assertEquals(1080, size.outWidth)
        assertEquals("I tidied my TCL 55C645 with DaldaNo: 3 apps turned off, 420 MB freed, and a new home screen.", caption(stats))
    }
}
