package com.daldano.core.ops

import com.daldano.core.lists.PackageName

/** Pulls an app's APK from the TV (for its icon and label), when it is small enough. */
class ApkFetcher(private val shell: TvShell) {

    /**
     * The base APK's bytes, or null when there is none, it is too big, the pull came short, or
     * [pkg] is no name a command may carry (such as the system's own "android").
     */
    suspend fun fetch(pkg: String): ByteArray? {
        if (!PackageName.isValid(pkg)) return null
        val path = Parse.lines(shell.run(Commands.apkPath(pkg)))
            .firstOrNull { it.startsWith("package:") && it.endsWith(".apk") }
            ?.removePrefix("package:")
            ?.takeIf { PATH.matches(it) && ".." !in it }
            ?: return null
        val size = shell.run(Commands.fileSize(path)).trim().toLongOrNull() ?: return null
        if (size !in 1..MAX_BYTES) return null
        return shell.pull(path).takeIf { it.size.toLong() == size }
    }

    private companion object {
        val PATH = Regex("^/[A-Za-z0-9_./~=+-]+$")
        const val MAX_BYTES = 16L * 1024 * 1024
    }
}
