package com.daldano.mobile.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.daldano.adb.SubnetScanner
import com.daldano.core.flow.FoundTv
import java.net.Inet4Address
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch

/**
 * Finds Android TVs on the LAN.
 *
 * Two signals run together and every result is streamed as a [FoundTv]:
 *
 *  - NSD/DNS-SD over three service types: a Cast TV is `_googlecast._tcp`,
 *    a TV with wireless debugging is `_adb-tls-connect._tcp`, and one
 *    showing its pairing dialog is `_adb-tls-pairing._tcp`;
 *  - an ADB-port subnet probe (SubnetScanner) on the phone's network.
 *
 * NSD results report the TV's advertised service port.
 */
class Discovery(private val context: Context, private val trace: (String) -> Unit) {

    private val nsd = context.getSystemService(NsdManager::class.java)!!

    /** Non-loopback IPv4 of the active Wi-Fi or Ethernet network, or null. */
    fun phoneIpv4(): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val net = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(net)
        // A network with null capabilities is not rejected and falls through to the address
        // lookup.
        if (caps != null &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return null
        return cm.getLinkProperties(net)?.linkAddresses
            ?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }

    /**
     * Streams TVs as NSD and the subnet probe find them. Discovery stops
     * when the flow's collector cancels.
     *
     * NSD service types:
     *  - _googlecast._tcp: Cast-capable TVs, with friendly name and model
     *    from the TXT record.
     *  - _adb-tls-connect._tcp: TVs with wireless debugging enabled; the
     *    advertised port is reported.
     *  - _adb-tls-pairing._tcp: TVs showing the pairing-code dialog; the
     *    advertised pairing port is reported.
     * Plus SubnetScanner's ADB-port probe on the phone's subnet.
     *
     * A discoverServices listener must be stopped to stop discovery, so
     * every registered listener is stopped in awaitClose, and the
     * multicast lock is released there too.
     */
    fun scan(): Flow<FoundTv> = callbackFlow {
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // Not reference-counted, so the single release in awaitClose frees it however often
        // acquire ran. A failed acquire is ignored and the NSD browse still runs. The lock is null
        // when there is no WifiManager.
        val lock = wifi?.createMulticastLock("DaldaNo")?.apply { setReferenceCounted(false); runCatching { acquire() } }

        val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        fun browse(type: String, toTv: (NsdServiceInfo) -> FoundTv?) {
            val l = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    trace("nsd $type failed $errorCode")
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                // Resolve for the real host and the advertised port.
                override fun onServiceFound(info: NsdServiceInfo) {
                    // trySend because this callback can't suspend. If the channel is closed or
                    // full, the result is dropped.
                    resolve(info) { resolved -> toTv(resolved)?.let { trySend(it) } }
                }
                override fun onServiceLost(info: NsdServiceInfo) {}
            }
            // A listener is kept only if discoverServices didn't throw, so awaitClose stops only
            // listeners that were actually registered.
            runCatching { nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l) }
                .onSuccess { listeners += l }
                .onFailure { trace("nsd $type: ${it.message}") }
        }
        browse("_googlecast._tcp") {
            // A service that resolves only to IPv6 yields null and is skipped.
            it.hostV4()?.let { host -> FoundTv(host = host, name = it.txt("fn"), model = it.txt("md"), debug = it.debug(it.txt("id"))) }
        }
        browse("_adb-tls-connect._tcp") { it.hostV4()?.let { host -> FoundTv(host = host, tlsPort = it.port, debug = it.debug(null)) } }
        browse("_adb-tls-pairing._tcp") { it.hostV4()?.let { host -> FoundTv(host = host, pairPort = it.port, debug = it.debug(null)) } }

        // Subnet probe: two passes 500 ms apart, hosts deduped across passes.
        val ip = phoneIpv4()
        trace("scan from ${ip ?: "no Wi-Fi address"}")
        val probe = launch {
            if (ip == null) {
                trace("subnet discovery skipped: no local IPv4 network")
                return@launch
            }
            val found = mutableSetOf<String>()
            var pass = 0
            while (pass < 2) {
                pass++
                trace("subnet scan pass $pass started")
                SubnetScanner(timeoutMs = 1000, parallelism = 32).scan(ip).collect { host ->
                    if (found.add(host)) {
                        trace("subnet discovery found a device on port 5555")
                        // send suspends, so a slow collector holds back the probe.
                        send(FoundTv(host = host, legacyOpen = true))
                    }
                }
                trace("subnet scan pass $pass finished; ${found.size} devices")
                // The delay runs only between the two passes, not after the second one.
                if (pass == 1) delay(500)
            }
        }
        // awaitClose runs in finally, so a collector that cancels while the probe passes still
        // run stops the NSD listeners and releases the lock too.
        try {
            probe.join()
        } finally {
            awaitClose {
                listeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
                runCatching { lock?.release() }
            }
        }
    }

    /** discoverServices doesn't include a resolved host/port in its result,
     *  so resolveService is called separately for each found service. */
    private fun resolve(info: NsdServiceInfo, onResolved: (NsdServiceInfo) -> Unit) {
        val l = object : NsdManager.ResolveListener {
            var retried = false

            // FAILURE_ALREADY_ACTIVE (3) means another resolve is in flight; retry once.
            override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
                // Only one retry, reusing this same listener so retried stays true. A second
                // failure, or any other error code, drops the service without emitting.
                if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE && !retried) {
                    retried = true
                    // Runs after 300 ms on the main looper and resolves the original info again.
                    Handler(Looper.getMainLooper()).postDelayed({ runCatching { nsd.resolveService(info, this) } }, 300)
                }
            }

            override fun onServiceResolved(si: NsdServiceInfo) {
                onResolved(si)
            }
        }
        runCatching { nsd.resolveService(info, l) }
    }

    /** IPv4 host of a resolved service, or null. */
    private fun NsdServiceInfo.hostV4(): String? =
        host.takeIf { it is Inet4Address }?.hostAddress

    /** The service's NSD name, and its stable id ([id], else the name without adb's random suffix). */
    private fun NsdServiceInfo.debug(id: String?) =
        FoundTv.Debug(nsdName = serviceName, serviceId = id ?: serviceName?.substringBeforeLast('-'))

    /** Trimmed, non-empty UTF-8 value of a TXT record entry, or null. */
    private fun NsdServiceInfo.txt(key: String): String? =
        attributes[key]?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() }
}
