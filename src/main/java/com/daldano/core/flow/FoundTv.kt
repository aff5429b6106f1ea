package com.daldano.core.flow

/**
 * A TV found on the network, by mDNS, the subnet probe, a typed address
 * or a saved connection.
 */
data class FoundTv(
    val host: String,
    /** The name the TV announces for itself. */
    val name: String? = null,
    val model: String? = null,
    /** This phone has connected to it before, so no Allow prompt or code is expected. */
    val paired: Boolean = false,
    /** The port of its wireless-debugging (TLS) service. */
    val tlsPort: Int? = null,
    /** The port of its pairing-code service, while the TV shows a code. */
    val pairPort: Int? = null,
    /** Classic network debugging answered on port 5555. */
    val legacyOpen: Boolean = false,
    val debug: Debug = Debug(),
) {
    val title: String get() = name ?: model ?: host

    /** How discovery heard of it, for the logs and for finding a TV that moved. */
    data class Debug(val nsdName: String? = null, val serviceId: String? = null)
}
