/*
 * Declares a tap detector that consumes taps and does nothing with them.
 */
package plan.jiyiho.cn.melvo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectTapsOne() = detectTapGestures(onTap = {})
