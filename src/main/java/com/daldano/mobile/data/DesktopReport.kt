/*
 * Builds a Markdown verification report for a TV device from commands run over a shell. collect
 * runs, one after another, property queries, a Home-resolve command and a package-path lookup,
 * then tries to read desktop state through DesktopClient. The results fill a PASS/FAIL table.
 * Checks that need a person at the device are always listed as NOT TESTED.
 */
package com.daldano.mobile.data

import com.daldano.core.ops.Commands
import com.daldano.core.ops.LogRedactor
import com.daldano.core.ops.TvShell
import org.json.JSONObject
import java.util.concurrent.CancellationException

class DesktopReport(private val shell: TvShell) {
    suspend fun collect(): String {
        val model = clean(shell.run("getprop ro.product.model"))
        val android = clean(shell.run("getprop ro.build.version.release"))
        val firmware = clean(shell.run("getprop ro.build.display.id"))
        val resolved = shell.run(Commands.RESOLVE_HOME)
        // The package counts as installed when any output line starts with "package:"; empty
        // output gives FAIL.
        val installed = shell.run("pm path com.daldano.tv").lineSequence().any { it.startsWith("package:") }
        // CancellationException is rethrown so coroutine cancellation still propagates. Any other
        // failure becomes null, which reports the bridge as UNAVAILABLE and leaves out the effects
        // section.
        val state: JSONObject? = try {
            DesktopClient(shell).read()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Last component name (package/activity) in the resolve-activity output
        val home = Regex("""(?:[A-Za-z0-9_]+\.)+[A-Za-z0-9_]+/[A-Za-z0-9_.$]+""")
            .findAll(resolved).lastOrNull()?.value
        return buildString {
            appendLine("# DaldaNo desktop verification")
            appendLine("Model: $model")
            appendLine("Android: $android")
            appendLine("Firmware: $firmware")
            appendLine()
            appendLine("| Check | Result |")
            appendLine("| --- | --- |")
            appendLine("| DaldaNo Home installed | ${if (installed) "PASS" else "FAIL"} |")
            // Both the short and the full form of the component name count as PASS. If the regex
            // matched nothing, home is null and the row shows UNKNOWN.
            appendLine("| Default Home is DaldaNo | ${when (home) { "com.daldano.tv/.MainActivity", "com.daldano.tv/com.daldano.tv.MainActivity" -> "PASS"; null -> "UNKNOWN"; else -> "FAIL" }} |")
            appendLine("| Desktop configuration bridge | ${if (state == null) "UNAVAILABLE" else "PASS"} |")
            listOf("Physical remote Home", "Wake from standby", "Return after reboot", "HDMI picture and sound", "D-pad from every edge", "Debugging closed after use")
                .forEach { appendLine("| $it | NOT TESTED |") }
            appendLine()
            appendLine("A successful install or injected key does not certify the physical remote, reboot or HDMI.")
            state?.let {
                appendLine()
                // optBoolean yields false when "smooth" is missing, so the line then shows "full".
                appendLine("Effects: ${if (it.optBoolean("smooth")) "smooth" else "full"}")
                // Counts the keys in config.sourceTargets, and falls back to 0 when either object
                // is absent.
                appendLine("Input mappings: ${it.optJSONObject("config")?.optJSONObject("sourceTargets")?.length() ?: 0}")
            }
        }
    }

    // Redacts and flattens a shell value so it fits in one Markdown table cell
    private fun clean(value: String) = LogRedactor.redact(value.trim()).replace(Regex("[\\r\\n|]"), " ").take(160).ifBlank { "UNKNOWN" }
}
