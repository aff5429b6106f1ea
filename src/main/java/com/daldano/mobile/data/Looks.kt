/*
 * Reads one theme's files out of the app assets into a LookFiles value. A missing config.json, or
 * any exception while listing or opening wallpapers, makes the whole load return null. The single
 * wallpaper and the captions file are optional and stay null when absent.
 */
package com.daldano.mobile.data

import android.content.res.AssetManager
import com.daldano.core.ops.LookFiles
import java.io.InputStream

/** Looks from assets/themes/<id>/. */
object Looks {
    fun load(assets: AssetManager, id: String): LookFiles? = runCatching {
        val dir = "themes/$id"
        val cfg = read(assets, dir, "config.json") ?: return null
        // Keeps only jpg, jpeg, png or webp names in any case, sorted so their order is stable.
        val wallpapers = assets.list("$dir/wallpapers").orEmpty()
            .filter { it.matches(Regex("(?i).+\\.(jpe?g|png|webp)")) }
            .sorted()
        LookFiles(
            id = id,
            config = cfg.decodeToString(),
            wallpaper = read(assets, dir, "wallpaper.jpg"),
            wallpapers = wallpapers.map { it to assets.open("$dir/wallpapers/$it").use(InputStream::readBytes) },
            captions = read(assets, dir, "wallpapers/captions.txt"),
        )
    }.getOrNull()

    private fun read(assets: AssetManager, dir: String, name: String): ByteArray? = runCatching {
        assets.open("$dir/$name").use(InputStream::readBytes)
    }.getOrNull()
}
