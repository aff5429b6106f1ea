/*
 * Checks that a trace exported by a new Trace on the same directory keeps its lines and the
 * header. The serials passed in are removed from both the log and the extra sections, and IP
 * addresses are removed as well.
 */
package com.daldano.mobile.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TraceTest {
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun exportHidesSerialsAndAddresses() {
        val trace = Trace(dir.root)
        trace.line("connecting to 192.168.1.23:5555, serial ABC123XYZ")
        trace.line("tidy done")
        val text = Trace(dir.root).export("DaldaNo 3.7.4", mapOf("actions" to "1 DISABLE DONE com.ads ABC123XYZ"), listOf("ABC123XYZ"))
        assertTrue(text.startsWith("DaldaNo 3.7.4"))
        assertTrue("tidy done" in text && "com.ads" in text)
        assertFalse("ABC123XYZ" in text)
        // The address was never passed in the serial list, yet it must still be absent.
        assertFalse("192.168.1.23" in text)
    }
}
