package com.daldano.mobile.ui.screens

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import com.daldano.mobile.FilesState
import com.daldano.mobile.PickedFile
import com.daldano.mobile.RemoteState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendFilesScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun pickedFilesGoToSendWithTheirNameAndSize() {
        // A 1234-byte temp file, deleted when the JVM exits.
        val file = File.createTempFile("holiday", ".jpg").apply { writeBytes(ByteArray(1234)); deleteOnExit() }
        // Answers every picker the screen opens with the one file.
        val owner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Answers at once with a list holding one Uri, the result shape of a picker that
                // lets the user choose several items.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, listOf(Uri.fromFile(file)))
                }
            }
        }
        val sent = mutableListOf<PickedFile>()
        compose.setContent {
            // The screen's launchers register with this owner instead of a real activity.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
                SendFilesScreen(
                    FilesState(), "TV", { sent += it }, {}, {}, {}, RemoteState(), false, {}, {}, {}, {}, {}, {},
                )
            }
        }
        compose.onNodeWithText("Photos").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(listOf(file.name to 1234L), sent.map { it.name to it.size })
        // open() yields a stream of the file's bytes, all 1234 of them.
        assertEquals(1234, sent.single().open().use { it.readBytes().size })
    }
}
