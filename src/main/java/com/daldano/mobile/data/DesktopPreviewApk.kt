/*
 * Holds an APK's raw bytes together with its SHA-256 string.
 */
package com.daldano.mobile.data

data class DesktopPreviewApk(val bytes: ByteArray, val sha256: String)
