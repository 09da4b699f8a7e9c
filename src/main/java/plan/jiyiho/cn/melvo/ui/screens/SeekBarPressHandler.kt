/*
 * Converts a tap's x position on the seek bar into a 0–1 fraction for the current onSeek callback.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 点击（非拖动）跳转进度：按下位置换算成比例并调 onSeek。
 */
private suspend fun PressGestureScope.seekOnPress(
    pointerScope: PointerInputScope,
    knobPx: Float,
    currentOnSeek: State<(Float) -> Unit>,
    offset: Offset,
) {
    // Usable track leaves a knob-width margin at each end; at least 1 so division never hits zero.
    val w = (pointerScope.size.width - knobPx * 2f).coerceAtLeast(1f)
    // Example: knobPx 10, width 220 gives w 200, so x 110 seeks 0.5; margin taps clamp to 0 or 1.
    currentOnSeek.value(((offset.x - knobPx) / w).coerceIn(0f, 1f))
}
