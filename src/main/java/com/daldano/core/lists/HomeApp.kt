package com.daldano.core.lists

/**
 * The home screen apps DaldaNo can put on a TV in place of the stock launcher.
 */
enum class HomeApp(
    val pkg: String,
    val component: String,
    /** Play builds are installed from the store on the TV; the others are side-loaded from [asset]. */
    val fromPlayStore: Boolean,
    /** The dock's apps are handed to the app through its config, not through the start intent. */
    val dockByConfig: Boolean,
    val minSdk: Int,
    /** The APK's name under the app's assets/launcher/. */
    val asset: String,
) {
    DALDANO(
        pkg = "com.daldano.tv",
        component = "com.daldano.tv/.MainActivity",
        fromPlayStore = false,
        dockByConfig = true,
        minSdk = 26,
        asset = "daldano-home.apk",
    ),
    ;

    companion object {
        /** The home app with this package name, or null for any other package (or none). */
        fun of(pkg: String?): HomeApp? = entries.firstOrNull { it.pkg == pkg }
    }
}
