/*
 * Draws a wall of rounded cover tiles in side-by-side columns that scroll vertically without end,
 * with odd-indexed columns moving opposite to even ones. Every column stacks the same twelve-slot
 * sequence several times. One cycle's height, the slot heights plus gaps, sets both the scroll
 * speed and the wrap point. Each column runs a frame loop that adds up distance and writes the
 * wrapped offset into remembered float state, which graphicsLayer reads as translationY. Alpha and
 * the optional tilt apply to the whole row.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.ceil

/**
 * 封面海报墙：把封面 tile 排成若干列并循环滚动。
 * - 奇数列（col % 2 == 1）与偶数列方向相反，每列速度取自 periods；
 * - 每列一个 LaunchedEffect，按帧累计位移、对一个周期高度取模环绕，用 translationY 平移；
 * - tilt 不为 0 时整体绕底边做 rotationX 倾斜。
 */
@Composable
fun CoverWall(
    tiles: List<WallTile>,
    visibleHeight: Dp,
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    tilt: Float = 0f,
    aspectRatio: Float = 0f,
    phases: List<Float> = emptyList(),
    columns: Int = 4,
    sideBleed: Dp = 0.dp,
    motionEnabled: Boolean = true,
) {
    // motionOn only gates the frame loop, while the motionEnabled parameter only decides whether
    // heightRatios vary the slot heights.
    val motionOn = rememberMotionEnabled()
    // aspectRatio<=0 时使用的固定 tile 高度（dp）
    val fallbackHeights = remember { listOf(118, 150, 96, 132, 108, 160, 124, 92, 142, 112, 136, 104) }
    // aspectRatio>0 且 motionEnabled 时，每个槽位基准高度的倍率
    val heightRatios = remember { listOf(0.62f, 0.95f, 0.78f, 1.05f, 0.7f, 0.9f, 1.15f, 0.66f, 0.85f, 1.0f, 0.75f, 0.92f) }
    // tile 底色渐变，无封面图时可见
    val gradients = remember {
        listOf(
            listOf(0xFF3E4A45.toInt(), 0xFFA2ACA1.toInt()), listOf(0xFF4A4436.toInt(), 0xFFC9B896.toInt()),
            listOf(0xFF2F3B4A.toInt(), 0xFF8FA1B4.toInt()), listOf(0xFF4A3B45.toInt(), 0xFFB79AAE.toInt()),
            listOf(0xFF3C4538.toInt(), 0xFF98A88C.toInt()), listOf(0xFF503F35.toInt(), 0xFFC2A184.toInt()),
            listOf(0xFF333A44.toInt(), 0xFF7E8B9C.toInt()), listOf(0xFF453549.toInt(), 0xFFA98FB5.toInt()),
        )
    }
    // Milliseconds for one full cycle per column, reused modulo 4 when there are more columns.
    val periods = remember { listOf(46_000, 38_000, 54_000, 42_000) }
    val density = LocalDensity.current

    // 每个循环周期内的槽位数
    val measureCount = 12
    // Kept at least 1 so the tile-index modulo never divides by zero; with an empty list getOrNull
    // returns null and tiles show only their gradient.
    val tileCount = tiles.size.coerceAtLeast(1)

    BoxWithConstraints(modifier = modifier) {
        val gap = 10.dp
        // sideBleed on both sides lets the row run past the available width, and requiredWidth
        // below keeps the overflow centered.
        val rowWidth = maxWidth + sideBleed * 2
        // 单列宽扣去 tile 水平 padding 得 tile 宽
        val columnWidthDp: Dp = rowWidth / columns
        // The 10.dp matches the 5.dp horizontal padding applied on each side of a tile.
        val tileWidthDp: Dp = columnWidthDp - 10.dp

        // 每个槽位的目标高度
        val targetHeights: List<Dp> = List(measureCount) { index ->
            if (aspectRatio > 0f) {
                // 高 = tile 宽 / 宽高比；motionEnabled 时再乘 heightRatios 倍率
                val base = (tileWidthDp / aspectRatio) * if (motionEnabled) heightRatios[index] else 1f
                // Example: tile width 80.dp and aspectRatio 0.8 give 100.dp, and slot 1 with
                // motion becomes 95.dp.
                base
            } else {
                fallbackHeights[index].dp
            }
        }
        val totalTileHeight = targetHeights.fold(0.dp) { acc, h -> acc + h }

        // Gaps are counted because each tile's bottom padding adds gap below its own height.
        val cycleHeightPx: Float = with(density) { (totalTileHeight + gap * measureCount).toPx() }
        // Two extra cycles cover a translation of up to one cycle plus the visible height; e.g.
        // 800px visible and a 1600px cycle give ceil(0.5)+2 = 3 cycles.
        val rowCount = ceil(with(density) { visibleHeight.toPx() } / cycleHeightPx).toInt() + 2
        val columnHeightDp: Dp = with(density) { (cycleHeightPx * rowCount).toDp() }

        val containerModifier = Modifier
            .requiredWidth(rowWidth)
            .align(if (tilt == 0f) Alignment.Center else Alignment.BottomCenter)
            .height(visibleHeight)
            .then(if (tilt == 0f) Modifier else Modifier.requiredHeight(visibleHeight))

        Row(
            modifier = containerModifier.graphicsLayer {
                this.alpha = alpha
                if (tilt != 0f) {
                    rotationX = tilt
                    transformOrigin = TransformOrigin(0.5f, 1f)
                    // Rotation pivots on the bottom edge, and the camera distance sets how strong
                    // the perspective of the tilt looks.
                    cameraDistance = with(density) { 300.dp.toPx() }
                }
            },
        ) {
            repeat(columns) { col ->
                val reverse = col % 2 == 1
                // One cycle per period, e.g. a 2000px cycle in column 1 (38 s) moves about 52.6
                // px/s.
                val speedPxPerSec = cycleHeightPx / (periods[col % periods.size] / 1000f)
                val phase = phases.getOrElse(col) { 0f }
                // Keyed on geometry and phase so the offset restarts whenever these change.
                val state = remember(col, cycleHeightPx, phase) {
                    mutableFloatStateOf(
                        if (reverse) -cycleHeightPx + phase * cycleHeightPx else -phase * cycleHeightPx,
                    )
                }

                // 每列一个动画，不随 tile 数增长
                LaunchedEffect(col, cycleHeightPx, speedPxPerSec, phase, motionOn) {
                    if (!motionOn) return@LaunchedEffect       // 运动关闭时封面墙不滚动
                    // The reverse start is one cycle ahead so wrapped equals phase times cycle,
                    // matching the initial state value.
                    var accumulated = (if (reverse) cycleHeightPx else 0f) + phase * cycleHeightPx
                    // -1 marks that no frame has been seen, so the first frame only records its
                    // time and adds no distance.
                    var prev = -1L
                    withFrameNanos { now ->
                        if (prev >= 0L) accumulated += speedPxPerSec * (now - prev) / 1_000_000_000f
                        prev = now
                    }
                    while (true) {
                        val wrapped = accumulated % cycleHeightPx
                        // Forward columns go from 0 to -cycle (moving up) and reverse ones from
                        // -cycle to 0 (moving down); the one-cycle jump at the wrap is invisible
                        // because the content repeats every cycle.
                        state.floatValue = if (reverse) -cycleHeightPx + wrapped else -wrapped
                        withFrameNanos { now ->
                            if (prev >= 0L) accumulated += speedPxPerSec * (now - prev) / 1_000_000_000f
                            prev = now
                        }
                    }
                }

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .requiredHeight(columnHeightDp)
                        .graphicsLayer { translationY = state.floatValue },
                ) {
                    // Each pass lays out the same twelve slots, giving rowCount identical cycles.
                    repeat(rowCount) {
                        targetHeights.forEachIndexed { slot, height ->
                            val tile = tiles.getOrNull((col * 4 + slot) % tileCount)
                            // Example: column 1, slot 2 gives (5 + 6) % 8 = 3.
                            val grad = gradients[(col * 5 + slot * 3) % gradients.size]
                            // Padding comes before height, so height is the tile's own height and
                            // the gap sits below it, as the cycle sum assumes; clipping before the
                            // background rounds the gradient.
                            val tileModifier = Modifier
                                .fillMaxWidth().padding(horizontal = 5.dp).padding(bottom = gap).height(height)
                                .clip(RoundedCornerShape(16.dp))
                                .background(Brush.linearGradient(listOf(Color(grad[0]), Color(grad[1]))))
                            Box(modifier = tileModifier) {
                                // Without an artUri the gradient background stays visible.
                                if (tile?.artUri != null) {
                                    AsyncImage(
                                        model = tile.artUri,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
