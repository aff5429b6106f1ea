/*
 * Saves a desktop configuration through a client built on the given shell, tagged with the model's
 * desktop revision.
 */
package com.daldano.mobile

import com.daldano.core.ops.TvShell
import com.daldano.mobile.data.DesktopClient

import org.json.JSONObject

internal class SaveDesktop(
    private val config: String,
    private val model: WizardViewModel,
) : suspend (TvShell) -> JSONObject {
    override suspend fun invoke(shell: TvShell): JSONObject {
        val client = DesktopClient(shell)
        // The config string is parsed again on each call and throws JSONException if it is not a
        // JSON object.
        return client.save(JSONObject(config), model.desktopRevision())
    }
}
