package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

// Observe-only: never consumes events.
private suspend fun PointerInputScope.detectLyricTouching(
    userTouching: MutableState<Boolean>,
    holdUntil: MutableLongState,
) { awaitEachGesture { trackTouching(userTouching, holdUntil) } }
