package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Finger-down marks the list as touched; once every finger is up, the hold lasts 1800 ms more.
internal suspend fun AwaitPointerEventScope.trackTouching(
    userTouching: MutableState<Boolean>,
    holdUntil: MutableLongState,
) {
    // A down already consumed by a clickable line still counts as touching.
    awaitFirstDown(requireUnconsumed = false)
    userTouching.value = true
    // The loop ends on the first event where no pointer is pressed.
    while (awaitPointerEvent(PointerEventPass.Main).changes.any { it.pressed }) {
        // keep draining until every pointer is up
    }
    userTouching.value = false
    holdUntil.longValue = System.currentTimeMillis() + 1800L
}
