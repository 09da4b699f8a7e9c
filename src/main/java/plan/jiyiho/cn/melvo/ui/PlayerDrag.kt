/*
 * Turns vertical drags into player sheet progress: each drag step snaps playerProg to 1 minus
 * offset over openDistPx, and the release picks closePlayer or settleBack. Offset, velocity and
 * lastTime live for the whole gesture loop and are reset at each drag start. Every animation is
 * launched in the caller's scope, so each drag event starts its own snap coroutine.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 下拉收起播放器:拖动时 playerProg 跟手从 1(全屏)向 0 插值。
// 松手时距离够远或快速下扫则收起(closePlayer),否则弹回全屏。
internal suspend fun PointerInputScope.detectPlayerDrag(
  density: Float,
  scope: CoroutineScope,
  playerProg: Animatable<Float, AnimationVector1D>,
  playerClosing: MutableState<Boolean>,
  playerMounted: MutableState<Boolean>,
  openDistPx: Float,
) {
  // 速度靠系统时钟手算:每次拖动按与上次采样的间隔求瞬时速度(px/s)。
  var offset = 0f
  // Example: a 10 px step 16 ms after the last sample gives 625 px/s.
  var velocity = 0f
  var lastTime = 0L
  detectVerticalDragGestures(
    onDragStart = { offset = 0f; velocity = 0f; lastTime = System.currentTimeMillis() },
    onDragEnd = {
      // 位移≥56dp,或速度>900dp/s 且位移≥12dp 时收起,否则弹回。
      if (offset >= 56f * density || (velocity > 900f * density && offset >= 12f * density)) closePlayer(scope, playerProg, playerClosing, playerMounted)
      else settleBack(scope, playerProg)
    },
    onDragCancel = { settleBack(scope, playerProg) },
    onVerticalDrag = { change, dragAmount ->
      change.consume()
      val now = System.currentTimeMillis()
      val dt = now - lastTime
      if (dt > 0) { velocity = dragAmount * 1000f / dt; lastTime = now }
      offset = (offset + dragAmount).coerceIn(0f, openDistPx)
      scope.launch { playerProg.snapTo(1f - offset / openDistPx) }
    },
  )
}

// 用临界阻尼弹簧(刚度 240)弹回全屏
private fun settleBack(scope: CoroutineScope, playerProg: Animatable<Float, AnimationVector1D>) {
  // The visibility threshold of 0.001 ends the spring once progress is within a thousandth of 1.
  scope.launch { playerProg.animateTo(1f, spring(dampingRatio = 1f, stiffness = 240f, visibilityThreshold = 1f / 1000f)) }
}
