package com.daldano.mobile

import com.daldano.core.flow.FoundTv
import kotlin.jvm.internal.Ref

/** True for a TV with the given name that now shows up at another host. */
internal fun FoundTv.isMovedTv(name: String, wanted: Ref.ObjectRef<FoundTv>): Boolean =
    this.name == name && this.host != wanted.element.host
