/*
 * Detects taps and discards them, so a layer takes taps without any action.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectIgnoredTap(): Unit =
    detectTapGestures { /* consume */ }
