package com.daldano.mobile.data

import java.net.URI

/**
 * The one setting that points the app's server clients (update feed and
 * download, feedback, analytics) at another server, such as the stand-in in
 * stubs/: where the system property `daldano.servers` holds a base URL like
 * `http://127.0.0.1:8642`, each endpoint keeps its path and query and takes
 * that base's scheme, host and port. Unset, each endpoint stays as written.
 */
object Servers {
    const val PROPERTY = "daldano.servers"

    fun url(endpoint: String): String {
        val base = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.let(::URI) ?: return endpoint
        val uri = URI(endpoint)
        return URI(base.scheme, uri.rawUserInfo, base.host, base.port, uri.rawPath, uri.rawQuery, uri.rawFragment).toString()
    }
}
