// Stand-in for what Android's package manager knows of APKs and Robolectric doesn't: the installed app's
// signing certificate (the release key in a keystore) and what a downloaded APK holds (its manifest, read
// by Debian's aapt, and its signer, checked by the JDK's jar verification). Used by the start command so
// that the self-update's own checks run on a placeholder APK served by the servers stand-in.
package com.daldano.stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.KeyStore
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf

object PackageArchives {
    /**
     * For the start command: the installed app is signed by the key in [keystore] (password "daldano"), and
     * each APK [servers] hands out is what the package manager reads from the self-update's download.
     */
    fun follow(context: Context, servers: ServersStandIn, keystore: File) {
        val downloaded = File(context.cacheDir, "updates/update.apk")
        register(context, keystore, "daldano", null, downloaded)
        servers.onDownload = { apk -> register(context, keystore, "daldano", apk, downloaded) }
    }

    /**
     * Gives the installed app the certificate of [keystore]'s first key (when the keystore exists), and
     * makes [apk] what the package manager reads at [downloadedAs], where the self-update saves its download.
     */
    fun register(context: Context, keystore: File, password: String, apk: File?, downloadedAs: File) {
        val pm = shadowOf(context.packageManager)
        if (keystore.isFile) {
            val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
            val cert = store.getCertificate(store.aliases().nextElement())
            pm.getInternalMutablePackageInfo(context.packageName).signingInfo = signing(listOf(Signature(cert.encoded)))
        }
        apk?.let(::read)?.let { pm.setPackageArchiveInfo(downloadedAs.path, it) }
    }

    /** The package, versions and minimum SDK aapt reads from [apk]'s manifest, with the certificates that signed it. */
    fun read(apk: File): PackageInfo? {
        val badging = runCatching {
            ProcessBuilder("aapt", "dump", "badging", apk.path).redirectErrorStream(true).start().inputStream.bufferedReader().readText()
        }.getOrNull() ?: return null
        fun field(name: String) = Regex("$name='([^']*)'").find(badging)?.groupValues?.get(1)
        val pkg = field("name") ?: return null
        return PackageInfo().apply {
            packageName = pkg
            longVersionCode = field("versionCode")?.toLongOrNull() ?: 0
            versionName = field("versionName")
            applicationInfo = ApplicationInfo().apply { packageName = pkg; minSdkVersion = Regex("sdkVersion:'(\\d+)'").find(badging)?.groupValues?.get(1)?.toInt() ?: 1 }
            signingInfo = signing(signers(apk))
        }
    }

    /** The certificates of a v1 (jar) signature, verified by the JDK; empty when unsigned or tampered. */
    private fun signers(apk: File): List<Signature> = runCatching {
        JarFile(apk, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.codeSigners?.map { Signature(it.signerCertPath.certificates.first().encoded) }.orEmpty()
            }.reduceOrNull { a, b -> if (a == b) a else emptyList() }.orEmpty()
        }
    }.getOrDefault(emptyList())

    private fun signing(signers: List<Signature>) = SigningInfo().also { shadowOf(it).setSignatures(signers.toTypedArray()) }
}
