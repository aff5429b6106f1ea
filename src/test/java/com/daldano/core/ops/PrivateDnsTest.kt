package com.daldano.core.ops

import com.daldano.core.testing.FakeTv
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

class PrivateDnsTest {

    @Test
    fun blocksOverSomeoneElsesDnsAndPutsItBack() = runTest {
        val tv = FakeTv.tclG06()
        tv.settings.getValue("global").putAll(mapOf("private_dns_mode" to "hostname", "private_dns_specifier" to "dns.home.example"))
        val log = MemoryActionLog()
        val dns = PrivateDns(tv, log)
        val theirs = DnsState(null, someoneElses = true, host = "dns.home.example")
        assertEquals(theirs, dns.read())
        assertEquals(DnsState(AdBlockProvider.ADS, false, "dns.adguard-dns.com") to AdBlockProvider.ADS, dns.block(AdBlockProvider.ADS))
        // Switching provider keeps the TV's own host as the one to put back.
        assertEquals(AdBlockProvider.FAMILY, dns.block(AdBlockProvider.FAMILY).first.provider)
        assertEquals(theirs to null, dns.unblock())

        // With no DNS of its own, the TV goes back to having none.
        val fresh = FakeTv.tclG06()
        val other = PrivateDns(fresh, MemoryActionLog())
        other.block(AdBlockProvider.ADS)
        assertEquals(DnsState(null, false, null) to null, other.unblock())
        assertEquals("null\n", fresh.run("settings get global private_dns_mode"))
    }
}
