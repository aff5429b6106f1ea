/*
 * Checks that PackageName.require returns a valid dotted name unchanged, and that each bad one,
 * from shell text to the empty string, fails isValid and makes require throw
 * IllegalArgumentException.
 */
package com.daldano.core.lists

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class PackageNameTest {

    @Test
    fun refusesAnythingButAPackageName() {
        assertEquals("com.tcl.t_cast", PackageName.require("com.tcl.t_cast"))
        for (bad in listOf("com.x; reboot", "netflix", "com..x", "1com.x", "com.x ", "")) {
            assertFalse(bad, PackageName.isValid(bad))
            assertThrows(IllegalArgumentException::class.java) { PackageName.require(bad) }
        }
    }
}
