package com.daldano.mobile.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import java.io.File
import java.io.FileOutputStream

/** What a tidy did, for the share card: apps turned off, the TV, space freed, a new home screen, and the apps' names. */
data class ShareStats(
    val apps: Int,
    val model: String?,
    val mb: Int?,
    val home: Boolean,
    val names: List<Pair<String, String>>,
)

/** The text shared beside the card. */
fun caption(stats: ShareStats): String = buildString {
    append("I tidied my ${stats.model ?: "TV"} with DaldaNo: ${stats.apps} ${if (stats.apps == 1) "app" else "apps"} turned off")
    stats.mb?.takeIf { it > 0 }?.let { append(", $it MB freed") }
    if (stats.home) append(", and a new home screen")
    append(".")
}

/**
 * Draws the share card: the count of apps turned off, the TV, the space freed
 * and the first apps by name, each with its icon from [icons] (package to a
 * PNG file) when one is cached.
 */
class ShareCard(private val context: Context, private val icons: Map<String, String>) {
    fun render(stats: ShareStats): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(BACKDROP)
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = INK; textSize = 44f }
        val muted = Paint(text).apply { color = MUTED; textSize = 36f }
        val big = Paint(text).apply { color = GREEN; textSize = 160f; typeface = Typeface.DEFAULT_BOLD }
        canvas.drawText("DaldaNo", 72f, 120f, Paint(text).apply { typeface = Typeface.DEFAULT_BOLD })
        canvas.drawText("${stats.apps}", 72f, 340f, big)
        canvas.drawText(if (stats.apps == 1) "app turned off" else "apps turned off", 72f, 410f, text)
        var y = 480f
        listOfNotNull(
            stats.model,
            stats.mb?.takeIf { it > 0 }?.let { "$it MB freed" },
            "New home screen".takeIf { stats.home },
        ).forEach { canvas.drawText(it, 72f, y, muted); y += 56f }
        y += 24f
        val card = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CARD }
        stats.names.take(MAX_ROWS).forEach { (pkg, name) ->
            canvas.drawRoundRect(RectF(56f, y, WIDTH - 56f, y + 96f), 24f, 24f, card)
            val icon = icons[pkg]?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
            if (icon != null) canvas.drawBitmap(icon, null, Rect(80, y.toInt() + 16, 144, y.toInt() + 80), null)
            else canvas.drawRoundRect(RectF(80f, y + 16f, 144f, y + 80f), 16f, 16f, Paint(card).apply { color = LINE })
            canvas.drawText(name, 172f, y + 62f, text)
            y += 112f
        }
        if (stats.names.size > MAX_ROWS) canvas.drawText("and ${stats.names.size - MAX_ROWS} more", 72f, y + 40f, muted)
        return bitmap
    }

    /** Renders the card and writes it as a PNG into [dir]; the same name each time, so the last card replaces the one before. */
    fun save(stats: ShareStats, dir: File): File {
        dir.mkdirs()
        val file = File(dir, "daldano-card.png")
        FileOutputStream(file).use { check(render(stats).compress(Bitmap.CompressFormat.PNG, 100, it)) { "Could not write the card" } }
        return file
    }

    private companion object {
        const val WIDTH = 1080
        const val HEIGHT = 1350
        const val MAX_ROWS = 5
        const val BACKDROP = 0xFF131315.toInt()
        const val CARD = 0xFF222224.toInt()
        const val LINE = 0xFF36363A.toInt()
        const val INK = 0xFFE5E1E4.toInt()
        const val MUTED = 0xFFA5A5AD.toInt()
        const val GREEN = 0xFF47E266.toInt()
    }
}
