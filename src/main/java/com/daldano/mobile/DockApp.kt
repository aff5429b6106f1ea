package com.daldano.mobile

/** An app that can sit in the new home screen's dock. */
data class DockApp(val pkg: String, val label: String)
