/*
 * Serializable update metadata; installable needs a positive versionCode, a 64-hex-digit sha256, a
 * size in 1..MAX_BYTES and an allowed URL, so the default values fail it.
 */
package com.daldano.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateInfo(val version: String, val url: String, val versionCode: Long = 0, val sha256: String = "", val sizeBytes: Long = 0, val minSdk: Int = 26) {
    val installable get() = versionCode > 0 && sha256.matches(Regex("[a-fA-F0-9]{64}")) && sizeBytes in 1..UpdateDownload.MAX_BYTES && UpdateDownload.allowedUrl(url)
}
