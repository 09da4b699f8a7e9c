/*
 * Turns a tap anywhere in the pointer region into a pick of one fixed choice index.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectChoiceTap(
    onPick: (Int) -> Unit,
    index: Int,
): Unit = detectTapGestures(onTap = { onPick(index) })
