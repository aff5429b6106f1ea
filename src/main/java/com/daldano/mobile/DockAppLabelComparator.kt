/*
 * Sorts dock apps alphabetically by label, ignoring case by lowercasing both labels.
 */
package com.daldano.mobile

class DockAppLabelComparator : Comparator<DockApp> {
    override fun compare(a: DockApp, b: DockApp) = compareValues(a.label.lowercase(), b.label.lowercase())
}
