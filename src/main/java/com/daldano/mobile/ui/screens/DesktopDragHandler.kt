/*
 * Lets the user drag one grid item after a long press. On start it marks the item as selected and
 * as the one being renamed, and it zeroes the shared offsets. Each drag event adds to dragX and
 * dragY. On release it turns the total offset into a cell count and passes that count to the
 * current move callback. All the state is owned by the caller; width and height must hold one
 * cell's size.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.daldano.mobile.data.DesktopState
import kotlin.math.roundToInt

internal class DesktopDragHandler(
    private val state: DesktopState,
    private val id: String,
    private val name: String,
    private val selected: MutableState<String?>,
    private val rename: MutableState<String?>,
    private val dragX: MutableFloatState,
    private val dragY: MutableFloatState,
    private val currentMove: State<(Int) -> Unit>,
    private val width: MutableFloatState,
    private val height: MutableFloatState,
) : PointerInputEventHandler {
    /**
     * currentMove is read through State at release, so the latest callback runs even if this
     * handler was created earlier.
     */
    override suspend fun PointerInputScope.invoke() {
        // busy is checked only when this block starts. If busy is true then, no drag is detected
        // until the pointer input restarts.
        if (!state.busy) {
            // For example, with a cell of 100 by 80 and a drag of (160, 90), the value is 2 + 1 ×
            // 2 = 4. It comes only from the drag distance.
            detectDragGesturesAfterLongPress(
                onDragStart = {
                    selected.value = id
                    rename.value = name
                    dragX.floatValue = 0f
                    dragY.floatValue = 0f
                },
                onDragEnd = {
                    // Target cell in a two-column grid from the drag distance in cell units.
                    val c = (dragX.floatValue / width.floatValue).roundToInt() +
                        (dragY.floatValue / height.floatValue).roundToInt() * 2
                    currentMove.value(c)
                },
                onDragCancel = { dragX.floatValue = 0f; dragY.floatValue = 0f },
                onDrag = { change, offset ->
                    change.consume()
                    dragX.floatValue = dragX.floatValue + offset.x
                    dragY.floatValue = dragY.floatValue + offset.y
                },
            )
        }
    }
}
