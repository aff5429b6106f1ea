package com.daldano.mobile

import com.daldano.core.flow.FoundTv
import com.daldano.mobile.net.Backend

import kotlinx.coroutines.flow.first

/**
 * Finds the TV again after it moved: the first scanned TV that matches the given
 * name or the remembered one.
 */
internal suspend fun reconnectMoved(b: Backend, name: String, tv: FoundTv): FoundTv =
    b.scan().first { r -> reconnectMatch(r.debug.nsdName, r.debug.serviceId, name, tv) }

/**
 * True for the scanned service that is the TV looked for: its service name is [name] or the one
 * the TV had, or it carries the TV's service id.
 */
internal fun reconnectMatch(nsdName: String?, serviceId: String?, name: String, tv: FoundTv): Boolean =
    (nsdName != null && (nsdName == name || nsdName == tv.debug.nsdName)) ||
        (serviceId != null && serviceId == tv.debug.serviceId)
