package com.daldano.mobile

/**
 * Orders dock apps by label without regard to case.
 */
class WizardViewModelEnterHomeSortedBy<T> : Comparator<DockApp> {
    override fun compare(a: DockApp, b: DockApp) = compareValues(a.label.lowercase(), b.label.lowercase())
}
