/*
 * Extracts an app's icon and display label from raw APK bytes without installing the app. Each
 * method writes the bytes to a cache file, has the package manager parse it as an archive, rejects
 * an archive whose package name differs from the requested one, and deletes the temporary file in
 * a finally block on every outcome. The icon is rendered into a PNG at the path the Store
 * supplies, and the label is returned as text.
 */
package com.daldano.mobile.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream

class ApkIcons(private val context: Context, private val store: Store) {
    fun iconFromApk(pkg: String, apk: ByteArray): String? {
        // The file is named after the package, so a second call for the same package overwrites
        // the earlier temporary copy.
        val source = File(context.cacheDir, "apk/$pkg.apk")
        source.parentFile?.mkdirs()
        source.writeBytes(apk)
        try {
            val packageManager = context.packageManager
            val archive = packageManager.getPackageArchiveInfo(source.path, 0) ?: return null
            val info = archive.applicationInfo ?: return null
            // A zero icon resource id means the archive declares no icon, so there is nothing to
            // render.
            if (archive.packageName != pkg || info.icon == 0) return null
            // Resources of an uninstalled archive are only resolvable once the source paths point at it
            info.sourceDir = source.path; info.publicSourceDir = source.path
            val drawable = info.loadIcon(packageManager) ?: return null
            // The drawable is scaled to fill a fixed 144 by 144 ARGB bitmap, whatever its own
            // intrinsic size.
            val bitmap = Bitmap.createBitmap(144, 144, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, 144, 144); drawable.draw(Canvas(bitmap))
            val target = store.iconFile(pkg)
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return target.path
        } finally {
            // This runs on the early null returns and on exceptions too, so the cached APK never
            // outlives the call.
            source.delete()
        }
    }

    fun labelFromApk(pkg: String, apk: ByteArray): String? {
        // The distinct ".label.apk" name keeps this temporary file apart from the one iconFromApk
        // writes for the same package.
        val source = File(context.cacheDir, "apk/$pkg.label.apk")
        source.parentFile?.mkdirs()
        source.writeBytes(apk)
        try {
            val packageManager = context.packageManager
            val archive = packageManager.getPackageArchiveInfo(source.path, 0) ?: return null
            val info = archive.applicationInfo ?: return null
            if (archive.packageName != pkg) return null
            info.sourceDir = source.path; info.publicSourceDir = source.path
            // Returns null for an empty label or one equal to the package name, so only a real
            // display name comes back.
            return info.loadLabel(packageManager).toString().trim().takeIf { it.isNotEmpty() && it != pkg }
        } finally {
            source.delete()
        }
    }
}
