package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * Pointer loop of a long-hold press: [pressed] flips true on first down and back to false
 * once no pointer is pressed any more.
 */
suspend fun AwaitPointerEventScope.holdToConfirmPress(pressed: MutableState<Boolean>) {
    // Starts the hold even when another handler has consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    pressed.value = true
    var event = awaitPointerEvent()
    // Stays pressed until every pointer lifts, including in multi-finger holds.
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent()
    }
    pressed.value = false
}
