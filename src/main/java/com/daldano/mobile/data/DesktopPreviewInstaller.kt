/*
 * Installs a preview APK on a TV through the shell. The bytes are checked for size, a "PK" header
 * and a SHA-256 digest matching the supplied lowercase hex, and the TV must report SDK 26 or
 * higher. The APK is then pushed to a temporary path, installed, located, configured, launched and
 * read back, and each step must succeed before the next runs. The temporary file is removed
 * whatever the outcome.
 */
package com.daldano.mobile.data

import com.daldano.core.ops.Commands
import com.daldano.core.ops.LauncherLook
import com.daldano.core.ops.TvShell
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException

/** Validates, installs and confirms a desktop preview APK on the TV. */
class DesktopPreviewInstaller(
    private val shell: TvShell,
    private val sourceConfig: String? = null,
) {
    /**
     * An install failure is reported once. This performs no retry or uninstall,
     * and the pushed file is deleted afterwards whether or not installation succeeded.
     */
    suspend fun install(apk: DesktopPreviewApk): JSONObject {
        // The lower bound of 4 ensures bytes 0 and 1 exist for the header check below.
        require(apk.bytes.size in 4..2_000_000) { "Invalid preview APK" }
        require(apk.bytes[0] == 'P'.code.toByte() && apk.bytes[1] == 'K'.code.toByte()) { "Invalid preview APK" }
        // Each byte becomes two lowercase hex digits, so 32 bytes give 64 characters, the same
        // form the regex demands of the expected value.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.bytes)
            .joinToString("") { "%02x".format(it) }
        require(apk.sha256.matches(Regex("[a-f0-9]{64}")) && sha == apk.sha256) {
            "Preview integrity check failed. Rebuild the phone app."
        }
        // Empty or non-numeric output becomes 0 and fails the check below.
        val sdk = shell.run(Commands.SDK).trim().toIntOrNull() ?: 0
        require(sdk >= 26) { "DaldaNo Home preview requires Android 8 or newer." }
        val path = "/data/local/tmp/daldano-desktop-preview-${UUID.randomUUID()}.apk"
        return try {
            shell.push(apk.bytes, path)
            // With -r an existing install is replaced; success means some output line equals
            // "Success" once trimmed.
            val installed = shell.run("pm install -r $path").lineSequence().any { it.trim() == "Success" }
            check(installed) {
                "The TV refused the preview installation. No retry or uninstall was performed. Check signature compatibility and the TV's installation settings."
            }
            val exactPath = shell.run("pm path com.daldano.tv").lineSequence().any { it.startsWith("package:") }
            check(exactPath) { "Preview installation was not confirmed." }
            LauncherLook(shell).configureSources(sourceConfig)
            val started = shell.run("am start -W -n com.daldano.tv/.MainActivity").lineSequence().any { it.trim() == "Status: ok" }
            check(started) { "Preview was installed but opening it was not confirmed." }
            val preview = DesktopClient(shell).read()
            // A missing "config" object or "schema" value throws instead of returning false, which
            // also aborts the install.
            check(preview.optString("backend") == "daldano" && preview.getJSONObject("config").getInt("schema") == 2) {
                "Preview configuration bridge was not confirmed."
            }
            preview
        } finally {
            try {
                shell.run("rm -f $path")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed cleanup does not change the outcome.
            }
        }
    }
}
