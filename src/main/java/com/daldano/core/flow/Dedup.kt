package com.daldano.core.flow

/**
 * Keeps the scan list at one entry per host. mDNS, the subnet probe and
 * the pairing service each report the same TV; their facts are merged
 * into the entry that is already there, which keeps its place. TVs this
 * phone knows stay ahead of new ones.
 */
object Dedup {

    fun add(list: List<FoundTv>, tv: FoundTv, knownHosts: Set<String>): List<FoundTv> {
        val at = list.indexOfFirst { it.host == tv.host }
        if (at >= 0) {
            return list.toMutableList().also { it[at] = merge(it[at], tv) }
        }
        if (tv.host !in knownHosts) return list + tv
        // A known TV goes after the known ones already listed, ahead of every new one.
        val firstNew = list.indexOfFirst { it.host !in knownHosts }.let { if (it < 0) list.size else it }
        return list.toMutableList().also { it.add(firstNew, tv) }
    }

    /** What either report knows; the newer one wins where both know. */
    private fun merge(old: FoundTv, new: FoundTv): FoundTv = FoundTv(
        host = old.host,
        name = new.name ?: old.name,
        model = new.model ?: old.model,
        paired = old.paired || new.paired,
        tlsPort = new.tlsPort ?: old.tlsPort,
        pairPort = new.pairPort ?: old.pairPort,
        legacyOpen = old.legacyOpen || new.legacyOpen,
        debug = FoundTv.Debug(
            nsdName = new.debug.nsdName ?: old.debug.nsdName,
            serviceId = new.debug.serviceId ?: old.debug.serviceId,
        ),
    )
}
