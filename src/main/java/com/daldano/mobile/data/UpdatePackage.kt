/*
 * Checks a downloaded APK against the expected update before it is installed, throwing on any
 * mismatch. The archive must have the expected package name, a version code equal to the
 * metadata's and higher than the installed app's, a matching version name, and a minimum SDK no
 * higher than `sdk`. Its signer certificates must also equal the installed app's signer
 * certificates.
 */
package com.daldano.mobile.data

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Build

object UpdatePackage {
    fun verify(
        archive: PackageInfo,
        current: PackageInfo,
        info: UpdateInfo,
        sdk: Int,
        packageName: String,
    ) {
        require(archive.packageName == packageName)
        // The long version code is read only when both the running device and `sdk` are at least
        // 28; otherwise the legacy int code is widened.
        val archiveVersion = if (Build.VERSION.SDK_INT >= 28 && sdk >= 28) {
            archive.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            archive.versionCode.toLong()
        }
        val installedVersion = if (Build.VERSION.SDK_INT >= 28 && sdk >= 28) {
            current.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            current.versionCode.toLong()
        }
        require(
            archiveVersion == info.versionCode &&
                archiveVersion > installedVersion &&
                archive.versionName == info.version,
        )
        require(info.minSdk <= sdk && checkNotNull(archive.applicationInfo).minSdkVersion <= sdk)
        val installed = verifySigners(sdk, current)
        // An empty installed set is rejected so that two packages with no readable signers cannot
        // compare equal.
        require(installed.isNotEmpty() && verifySigners(sdk, archive) == installed) {
            "APK signing certificate mismatch"
        }
    }

    private fun verifySigners(sdk: Int, info: PackageInfo): Set<String> {
        val certificates = if (Build.VERSION.SDK_INT >= 28 && sdk >= 28) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        // A set makes the comparison ignore order and duplicates; a null certificate array gives
        // an empty set.
        return certificates?.map(Signature::toCharsString)?.toSet().orEmpty()
    }
}
