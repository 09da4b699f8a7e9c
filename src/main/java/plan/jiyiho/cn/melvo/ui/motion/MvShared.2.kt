package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * 跨页共享元素「飞行物」：每个共享元素有 `src`（源）与 `dst`（终点）两个 modifier，
 * 各自登记窗口位置；飞行层在两者之间按进度插值绘制，飞行期间两端原物隐藏。
 */

/** 共享源：登记窗口位置，飞行中隐藏。 */
fun Modifier.mvSharedSrc(id: String): Modifier = this
    .onGloballyPositioned { MvShared.report(id, dst = false, it.boundsInWindow()) }
    .graphicsLayer { alpha = if (MvShared.held(id)) 0f else 1f }

/** 共享终点：登记窗口位置，飞行中隐藏。 */
fun Modifier.mvSharedDst(id: String): Modifier = this
    .onGloballyPositioned { MvShared.report(id, dst = true, it.boundsInWindow()) }
    .graphicsLayer { alpha = if (MvShared.held(id)) 0f else 1f }

private fun mvLerpRect(a: Rect, b: Rect, f: Float): Rect = Rect(
    a.left + (b.left - a.left) * f,
    a.top + (b.top - a.top) * f,
    a.right + (b.right - a.right) * f,
    a.bottom + (b.bottom - a.bottom) * f
)

/**
 * 飞行层：将源/终点 Rect 由窗口坐标换算到本层坐标，按进度插值绘制共享元素。
 */
@Composable
fun MvSharedFlightHost() {
    val d = LocalDensity.current
    // 根内容原点逐帧报，窗口→根内容换算用它。
    Box(
        Modifier.fillMaxSize()
            .onGloballyPositioned { MvShared.hostOrigin = it.positionInWindow() }
    ) {
        MvShared.session?.let { s ->
            // **两侧均须有位置**才推进；在预算内没等到就安静放弃。
            LaunchedEffect(s) {
                var waitNs = 0L
                var last = 0L
                // Each item needs a recorded start and a resolvable target. Frame time spent
                // waiting adds up, and past 400 ms the session ends without animating.
                while (s.items.any { it.id !in s.starts || s.target(it.id) == null }) {
                    // The first frame only records its timestamp, so the wait counts time between
                    // frames, not time since launch.
                    withFrameNanos { t -> if (last > 0) waitNs += t - last; last = t }
                    if (waitNs > 400_000_000L) {
                        MvShared.end(s); return@LaunchedEffect
                    }
                }
                // Progress starts from 0 even if the session's animatable already holds another
                // value.
                s.prog.snapTo(0f)
                s.prog.animateTo(1f, tween(370, easing = MvMotion.enter))
                // **停留**一会再结束。
                delay(160)
                MvShared.end(s)
            }

            // Clamping keeps the rectangle between its two ends if the easing overshoots.
            val p = s.prog.value.coerceIn(0f, 1f)
            val origin = MvShared.hostOrigin
            s.items.forEach { item ->
                val fromW = s.starts[item.id] ?: return@forEach
                val toW = s.target(item.id) ?: return@forEach
                // Window bounds minus the host origin give local coordinates, e.g. a start at
                // (100, 300) with origin (0, 80) draws at (100, 220).
                val from = fromW.translate(-origin)
                val to = toW.translate(-origin)
                // Rectangles under 1 px at either end, or at this step, are not drawn.
                if (from.width < 1f || from.height < 1f || to.width < 1f || to.height < 1f) return@forEach
                val r = mvLerpRect(from, to, p)
                if (r.width < 1f || r.height < 1f) return@forEach
                when (item.kind) {
                    MvShared.Kind.Cover -> {
                        // The Cover clip radius moves with the rectangle, and the content gets the
                        // same radius.
                        val corner = lerp(item.cornerFrom, item.cornerTo, p)
                        with(d) {
                            Box(
                                Modifier.offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }
                                    .size(r.width.toDp(), r.height.toDp())
                                    .clip(RoundedCornerShape(corner))
                            ) { item.content(corner) }
                        }
                    }
                    // Text：按框高比例缩放、变换原点钉左上。
                    MvShared.Kind.Text -> {
                        // Text keeps its final layout size and scales by the height ratio, e.g. a
                        // 20 px frame toward 40 px gives 0.5. The scale is clamped to 0.2–3.
                        val scale = (r.height / to.height).coerceIn(0.2f, 3f)
                        with(d) {
                            Box(
                                Modifier.offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }
                                    .size(to.width.toDp(), to.height.toDp())
                                    .graphicsLayer {
                                        scaleX = scale; scaleY = scale
                                        // The scale is pinned at the top-left, so the drawn text
                                        // starts at the offset corner.
                                        transformOrigin = TransformOrigin(0f, 0f)
                                    }
                            ) { item.content(0.dp) }
                        }
                    }
                }
            }
        }
    }
}
