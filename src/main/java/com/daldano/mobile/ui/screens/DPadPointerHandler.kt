package com.daldano.mobile.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.daldano.core.ops.RemoteKey

/**
 * D-pad press handler. The pad is hit-tested where the press lands; a
 * direction zone repeats its key while held, the centre sends OK once and
 * waits for release. The pressed zone stays in `down` until the press ends.
 */
internal class DPadPointerHandler(
    private val on: State<Boolean>,
    private val down: MutableState<Zone?>,
    private val send: State<(RemoteKey) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit = detectTapGestures(
        onPress = { offset ->
                val start = zoneAt(offset, size.width)
                if (start == null || !on.value) {
                    // A press outside every zone, or while disabled, is ignored and never marks a
                    // zone down.
                    return@detectTapGestures
                }
                down.value = start
                try {
                    val key = start.key
                    // A zone without a key is the centre: OK is sent once, not repeated.
                    if (key == null) {
                        send.value(RemoteKey.OK)
                        awaitRelease()
                    } else {
                        repeatWhileHeld { send.value(key) }
                    }
                } finally {
                    // Runs on release or cancellation, so the pressed highlight never sticks.
                    down.value = null
                }
            },
        )
}
