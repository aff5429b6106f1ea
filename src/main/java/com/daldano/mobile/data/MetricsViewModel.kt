package com.daldano.mobile.data

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daldano.mobile.BuildConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.UUID

/**
 * Holds the metrics controller for the app.
 *
 * The install ID is a random UUID kept only in the app's private
 * SharedPreferences. Metrics stay off unless [Analytics.configured] is true
 * and the enabled flag is set in those preferences.
 */
class MetricsViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = application
        .getSharedPreferences("daldano_metrics", Context.MODE_PRIVATE)

    /**
     * Shared metrics controller. Disabled unless analytics is configured and
     * the user has enabled it.
     */
    val analytics: Analytics = run {
        // The view model's coroutine context, moved to the IO dispatcher.
        val scope = CoroutineScope(viewModelScope.coroutineContext + Dispatchers.IO)
        // The scope keeps viewModelScope's Job, so its work is cancelled when the view model is
        // cleared.
        Analytics(
            scope = scope,
            version = BuildConfig.VERSION_NAME,
            // Android API level.
            sdk = Build.VERSION.SDK_INT,
            post = Analytics.Companion::post,
            macAddress = { DeviceMac.read() },
            installation = {
                val existing = preferences.getString(KEY_INSTALL_ID, null)
                existing ?: run {
                    // Only the first call, when nothing is stored, creates and saves an ID. Later
                    // calls return the stored value.
                    val fresh = UUID.randomUUID().toString()
                    preferences.edit().putString(KEY_INSTALL_ID, fresh).apply()
                    fresh
                }
            },
            traffic = { if (Build.FINGERPRINT.startsWith("generic") ||
                Build.PRODUCT.contains("sdk") ||
                preferences.getBoolean(KEY_TEST_TRAFFIC, false)
            ) "test" else "production" },
        ).apply {
            // Read once at construction. Later changes to the preference do not update this flag.
            setEnabled(Analytics.configured && preferences.getBoolean(KEY_ENABLED, false))
        }
    }

    private companion object {
        /** Persistent install UUID; a new one is made after reinstall. */
        const val KEY_INSTALL_ID = "install_v2"

        /** Metrics opt-in; off by default. */
        const val KEY_ENABLED = "enabled_v3"

        /**
         * Developer toggle: tag traffic from a production build as
         *     `channel = "test"`.
         */
        const val KEY_TEST_TRAFFIC = "test_traffic"
    }
}
