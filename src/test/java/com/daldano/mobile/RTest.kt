package com.daldano.mobile

import android.util.TypedValue
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.xmlpull.v1.XmlPullParser
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RTest {
    private val app = RuntimeEnvironment.getApplication()
    private val res = app.resources

    @Test
    fun everyIdOfRJavaIsTheResourceOfThatName() {
        val fields = R::class.java.declaredClasses.flatMap { type -> type.declaredFields.map { type.simpleName to it } }
        assertEquals(11, fields.size)
        for ((type, field) in fields) {
            val id = field.getInt(null)
            val entry = res.getResourceEntryName(id)
            assertEquals(field.name, entry.replace('.', '_'))
            assertEquals("$type/$entry", id, res.getIdentifier(entry, type, app.packageName))
        }
    }

    @Test
    fun theResourcesHoldWhatTheAppNeeds() {
        assertEquals(0xFF131315.toInt(), res.getColor(R.color.backdrop, null))
        assertEquals(0xFF293244.toInt(), res.getColor(R.color.icon_bg, null))
        val preview = res.getDrawable(R.drawable.daldano_desktop_preview, null)
        assertEquals(1.87f, preview.intrinsicWidth.toFloat() / preview.intrinsicHeight, 0.01f)
        val value = TypedValue()
        res.getValue(R.font.nunito, value, true)
        assertTrue(value.string.endsWith("nunito.ttf"))

        val theme = res.newTheme().apply { applyStyle(R.style.Theme_DaldaNo, true) }
        theme.resolveAttribute(android.R.attr.windowBackground, value, true)
        assertEquals(0xFF131315.toInt(), value.data)
        theme.resolveAttribute(android.R.attr.windowActionBar, value, true)
        assertEquals(0, value.data)
    }

    @Test
    fun theFileProviderSharesTheCacheFolders() {
        val share = FileProvider.getUriForFile(app, "${app.packageName}.files", File(app.cacheDir, "share/card.png"))
        assertEquals("content://com.daldano.mobile.files/share/card.png", share.toString())
        val update = FileProvider.getUriForFile(app, "${app.packageName}.files", File(app.cacheDir, "updates/update.apk"))
        assertEquals("/updates/update.apk", update.path)
        val parser = res.getXml(R.xml.daldano_file_paths)
        val names = generateSequence { parser.next() }.takeWhile { it != XmlPullParser.END_DOCUMENT }
            .filter { it == XmlPullParser.START_TAG && parser.name == "cache-path" }.map { parser.getAttributeValue(null, "name") }.toList()
        assertEquals(listOf("share", "updates"), names)
    }
}
