/*
 * Drives ConnectMachine.reduce through event sequences and compares the resulting ConnectState
 * values by equality, covering scanning, the allow prompt, each attempt outcome, a typed address
 * and pairing. The then helper folds events left to right, so each assertion reads as a start
 * state followed by its events in arrival order.
 */
package com.daldano.core.flow

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectMachineTest {

    private val tv = FoundTv("192.168.1.20", "Living room")

    /**
     * fold starts from the receiver, so calling then with no events returns the state unchanged.
     */
    private fun ConnectState.then(vararg events: ConnectEvent): ConnectState =
        events.fold(this) { s, e -> ConnectMachine.reduce(s, e) }

    @Test
    fun scanThroughAllowToConnected() {
        val scanned = ConnectState.Scanning().then(ConnectEvent.Found(tv), ConnectEvent.ScanDone)
        assertEquals(ConnectState.Scanning(listOf(tv), done = true), scanned)
        // A scan that ends with nothing found becomes NothingFound, not a finished Scanning with
        // an empty list.
        assertEquals(ConnectState.NothingFound, ConnectState.Scanning().then(ConnectEvent.ScanDone))

        val waiting = scanned.then(ConnectEvent.Pick(tv), ConnectEvent.AwaitingAllow)
        assertEquals(ConnectState.PressAllow(tv, canRetry = false), waiting)
        // Retry is refused until the wait has been long enough.
        assertEquals(waiting, waiting.then(ConnectEvent.Retry))
        assertEquals(ConnectState.Connecting(tv), waiting.then(ConnectEvent.AllowRetryAvailable, ConnectEvent.Retry))
        assertEquals(ConnectState.Connected(tv), waiting.then(ConnectEvent.Result(Attempt.CONNECTED, null)))
    }

    @Test
    fun failuresAndRetry() {
        val connecting = ConnectState.Connecting(tv)
        assertEquals(ConnectState.Denied(tv), connecting.then(ConnectEvent.Result(Attempt.DENIED)))
        val unreachable = connecting.then(ConnectEvent.Result(Attempt.UNREACHABLE))
        assertEquals(ConnectState.Unreachable(tv), unreachable)
        // Retry from Unreachable goes straight back to Connecting the same TV.
        assertEquals(connecting, unreachable.then(ConnectEvent.Retry))
        assertEquals(ConnectState.TurnOnDebugging(tv), connecting.then(ConnectEvent.Result(Attempt.DEBUGGING_OFF)))
        assertEquals(ConnectState.Failed(tv, "boom"), connecting.then(ConnectEvent.Result(Attempt.FAILED, "boom")))
        assertEquals(ConnectState.Scanning(), unreachable.then(ConnectEvent.Back))
        // A late result for an attempt that was left does nothing.
        assertEquals(ConnectState.Scanning(), ConnectState.Scanning().then(ConnectEvent.Result(Attempt.CONNECTED)))
        assertEquals(ConnectState.Connecting(FoundTv("10.0.0.7")), ConnectState.Scanning().then(ConnectEvent.TypedIp("10.0.0.7")))
        // An octet above 255 and a host name both fail the address check.
        assertFalse(ConnectMachine.isIp("10.0.0.256"))
        assertFalse(ConnectMachine.isIp("tv.local"))
        assertTrue(ConnectMachine.isIp("127.0.0.1"))
    }

    @Test
    fun pairingCodeCarriesThePortAndShowsAWrongCode() {
        val pairing = ConnectState.Connecting(tv).then(ConnectEvent.Result(Attempt.NEEDS_PAIRING))
        assertEquals(ConnectState.Pairing(tv), pairing)
        // The port sent with the code is stored on the TV and kept through both outcomes: a wrong
        // code stays in Pairing with busy cleared and the error shown, instead of moving to
        // Failed.
        val busy = pairing.then(ConnectEvent.SubmitCode("123456", 37099))
        assertEquals(ConnectState.Pairing(tv.copy(pairPort = 37099), busy = true), busy)
        val wrong = busy.then(ConnectEvent.Result(Attempt.FAILED, "wrong code"))
        assertEquals(ConnectState.Pairing(tv.copy(pairPort = 37099), busy = false, error = "wrong code"), wrong)
        assertEquals(ConnectState.Connected(tv.copy(pairPort = 37099)), busy.then(ConnectEvent.Result(Attempt.CONNECTED)))
    }
}
