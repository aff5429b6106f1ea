/*
 * Sorts known TVs newest first, because the arguments are swapped so lastSeen sorts in descending
 * order.
 */
package com.daldano.mobile

import com.daldano.mobile.data.KnownTv

class KnownTvRecentFirstComparator : Comparator<KnownTv> {
    override fun compare(a: KnownTv, b: KnownTv) = compareValues(b.lastSeen, a.lastSeen)
}
