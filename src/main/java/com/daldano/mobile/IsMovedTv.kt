package com.daldano.mobile

import com.daldano.core.flow.FoundTv

/** True for a TV with the given name that now shows up at another host. */
internal fun FoundTv.isMovedTv(name: String, wanted: FoundTv): Boolean =
    this.name == name && this.host != wanted.host
