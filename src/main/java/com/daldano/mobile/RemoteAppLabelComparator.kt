/*
 * Sorts remote apps alphabetically by label, treating labels that differ only in case as equal.
 */
package com.daldano.mobile

class RemoteAppLabelComparator : Comparator<RemoteApp> {
    override fun compare(a: RemoteApp, b: RemoteApp) = compareValues(a.label.lowercase(), b.label.lowercase())
}
