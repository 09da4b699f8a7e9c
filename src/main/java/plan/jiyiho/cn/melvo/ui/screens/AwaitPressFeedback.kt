package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Marks the logo as pressed while the finger is down. */
suspend fun PressGestureScope.awaitPressFeedback(pressed: MutableState<Boolean>, offset: Offset) {
    // Set before suspending so the pressed look shows as soon as the finger lands.
    pressed.value = true
    awaitRelease()
    pressed.value = false
}
