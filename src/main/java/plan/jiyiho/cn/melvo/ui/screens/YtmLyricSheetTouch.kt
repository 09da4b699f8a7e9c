/*
 * Pointer-input watcher that marks the lyric sheet as touched while a pointer is down, then sets a
 * hold deadline 1800 ms past release. trackYtmLyricGestures repeats this for each gesture.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun AwaitPointerEventScope.watchYtmLyricTouch(
    userTouching: MutableState<Boolean>,
    holdUntil: MutableLongState,
) {
    // With requireUnconsumed = false, presses that other handlers have already consumed still
    // count.
    awaitFirstDown(requireUnconsumed = false)
    userTouching.value = true
    var event = awaitPointerEvent(PointerEventPass.Main)
    // Keeps waiting until an event has no pointer pressed, meaning every finger has lifted.
    while (event.changes.any { it.pressed }) {
        event = awaitPointerEvent(PointerEventPass.Main)
    }
    userTouching.value = false
    holdUntil.longValue = System.currentTimeMillis() + 1800L
}

internal suspend fun PointerInputScope.trackYtmLyricGestures(
    userTouching: MutableState<Boolean>,
    holdUntil: MutableLongState,
) {
    awaitEachGesture { watchYtmLyricTouch(userTouching, holdUntil) }
}
