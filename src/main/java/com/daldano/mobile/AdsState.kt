package com.daldano.mobile

import com.daldano.core.ops.AdBlockProvider
import com.daldano.core.ops.DnsState

/** The ad-blocking card. */
data class AdsState(
    val loading: Boolean = true,
    /** False on TVs older than Android 9, which have no private DNS. */
    val supported: Boolean = true,
    val dns: DnsState? = null,
    val busy: Boolean = false,
    val message: RestoreUi.Finished? = null,
    /** The provider waiting for the owner to confirm replacing someone else's DNS. */
    val confirmReplace: AdBlockProvider? = null,
)
