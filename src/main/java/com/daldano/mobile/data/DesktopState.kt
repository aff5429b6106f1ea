/*
 * Holds a busy flag plus optional snapshot, message and report strings.
 */
package com.daldano.mobile.data

data class DesktopState(val busy: Boolean = false, val snapshot: String? = null, val message: String? = null, val report: String? = null)
