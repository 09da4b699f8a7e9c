/*
 * Draws a pill-shaped dock of `count` equal cells with a highlight that slides between them, and
 * turns taps and horizontal drags into a chosen index. MvLensDock records each cell's measured
 * left edge and width, animates the highlight toward the slot of the selected or hovered index,
 * and receives touch positions from pickByDrag. With a GraphicsLayer on API 31 and above it paints
 * that layer, blurred and saturated, behind itself; otherwise it uses a translucent fill.
 * rememberTick and rememberSoftTick supply the haptics used on commit and on crossing cells.
 */
package plan.jiyiho.cn.melvo.ui.components

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Calls onCommit only when a press released inside the dock lands on a cell other than
 * selectedIndex; it never changes selectedIndex itself, so the caller must pass the new value
 * back. `origin` is compared against the dock's window position, so it must be in window
 * coordinates.
 */
@Composable
fun MvLensDock(
    count: Int,
    selectedIndex: Int,
    modifier: Modifier = Modifier,
    height: Dp = 58.dp,
    maxWidth: Dp = 310.dp,
    layer: GraphicsLayer? = null,
    origin: Offset = Offset.Zero,
    onCommit: (Int) -> Unit,
    cell: @Composable (Boolean, Int) -> Unit,
) {
    val palette = LocalMelvoPalette.current
    val density = LocalDensity.current
    val tick = rememberTick()
    val softTick = rememberSoftTick()
    var position by remember { mutableStateOf(Offset.Zero) }
    // True only when a layer is given on API 31 or later; it switches the dock from the tinted
    // fill to the blurred backdrop.
    val effectOff = layer != null && Build.VERSION.SDK_INT >= 31

    val blurPx = with(density) { 24.dp.toPx() }
    // A 24dp blur chained with a 1.5x saturation matrix, rebuilt only when the radius or effectOff
    // changes; it is null otherwise, which also skips the backdrop box below.
    val backdropEffect = remember(blurPx, effectOff) {
        if (effectOff) {
            val blur = RenderEffect.createBlurEffect(blurPx, blurPx, Shader.TileMode.CLAMP)
            val saturation = ColorMatrix().apply { setSaturation(1.5f) }
            RenderEffect.createChainEffect(blur, RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(saturation)))
                .asComposeRenderEffect()
        } else {
            null
        }
    }
    val outerPadding = if (maxWidth > 310.dp) 16.dp else 22.dp

    Box(
        modifier = modifier
            .padding(horizontal = outerPadding)
            .widthIn(max = maxWidth)
            .height(height)
            .shadow(18.dp, CircleShape, ambientColor = palette.scrim, spotColor = palette.scrim)
            .background(
                if (effectOff) {
                    androidx.compose.ui.graphics.Color.Transparent
                } else {
                    palette.surface.copy(alpha = 0.72f)
                },
                CircleShape
            )
            .clip(CircleShape),
        contentAlignment = Alignment.TopStart
    ) {
        if (layer != null && backdropEffect != null) {
            Box(
                Modifier
                    .matchParentSize()
                    .onGloballyPositioned { position = it.positionInWindow() }
                    .graphicsLayer { renderEffect = backdropEffect }
                    .drawBehind {
                        drawContext.canvas.save()
                        // Shifts by origin minus the dock's window position so the layer lines up
                        // with what lies behind the dock; e.g. origin (0, 0) and dock at (20,
                        // 1800) translate by (-20, -1800). The restore keeps this shift off the
                        // tint.
                        drawContext.canvas.translate(origin.x - position.x, origin.y - position.y)
                        drawLayer(layer)
                        drawContext.canvas.restore()
                        drawRect(palette.surface.copy(alpha = 0.55f))
                    }
            )
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(5.dp),
        ) {
            val maxPx = with(density) { this@BoxWithConstraints.maxWidth.toPx() }

            val itemSpacing = 2.dp
            // Pitch from one cell's left edge to the next: cell width plus one 2dp gap. With 300dp
            // and count 4: (300 - 6) / 4 + 2 = 75.5dp. Touch x divided by this value gives the
            // cell.
            val cellPx = with(density) { ((this@BoxWithConstraints.maxWidth - itemSpacing * (count - 1)) / count + itemSpacing).toPx() }
            val cellWidthPx = with(density) { itemSpacing.toPx() }
            // cellWidthPx holds the gap, so stripePx is the bare cell width, 73.5dp in that
            // example, used until cells are measured.
            val stripePx = cellPx - cellWidthPx

            // Left edge of each cell, -1 until it is laid out; rebuilt whenever count changes.
            val slotLeft = remember(count) { mutableStateListOf<Float>().apply { repeat(count) { add(-1f) } } }
            var trackPx by remember { mutableFloatStateOf(0f) }
            var finger by remember { mutableStateOf<Offset?>(null) }
            var previewIndex by remember { mutableIntStateOf(-1) }
            var isPressed by remember { mutableStateOf(false) }

            val stripeW = if (trackPx > 0f) trackPx else stripePx
            // During a drag with a valid preview the hovered cell shows as selected; otherwise
            // selectedIndex does.
            val displayed = if (finger != null && previewIndex in 0 until count) previewIndex else selectedIndex
            // Measured left edge when known, else displayed * stripeW.
            val restLeft = slotLeft.getOrElse(displayed) { -1f }.takeIf { it >= 0f } ?: (displayed * stripeW)
            // While dragging, the highlight centres on the finger and is clamped to the track;
            // e.g. maxPx 600, stripeW 150 and finger x 40 give -35, clamped to 0.
            val targetLeft = finger?.let {
                (it.x - stripeW / 2f).coerceIn(0f, (maxPx - stripeW).coerceAtLeast(0f))
            } ?: restLeft
            // Stiff and critically damped while following the finger; softer and slightly bouncy
            // when settling onto a slot after release.
            val stripeSpring = if (finger != null) {
                spring<Float>(dampingRatio = 1f, stiffness = 1400f)
            } else {
                spring<Float>(dampingRatio = 0.82f, stiffness = 420f)
            }
            val stripeLeft by animateFloatAsState(targetLeft, stripeSpring, label = "dockLens")
            val stripeScale by animateFloatAsState(
                targetValue = if (isPressed) 0.92f else 1f,
                animationSpec = spring(dampingRatio = 0.72f, stiffness = 700f),
                label = "dockPress"
            )

            // On down, the finger is placed at the centre of the touched cell, not at the touch
            // point: with pitch 150, stripeW 150 and a down at x 200, the index is 1 and finger x
            // is 225, so the highlight targets 150. Raw positions are used only once pickByDrag
            // reports moves.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pickByDrag(
                        cellPx,
                        onPress = { isPressed = it },
                        onDown = { downAt ->
                            val index = (downAt.x / cellPx).toInt().coerceIn(0, count - 1)
                            finger = Offset(index * cellPx + stripeW / 2f, downAt.y)
                            previewIndex = index
                        },
                        onMove = { moved ->
                            finger = moved
                            val hovered = (moved.x / cellPx).toInt().coerceIn(0, count - 1)
                            if (hovered != previewIndex) {
                                // Fires the soft tick only when the hovered cell changes, not on
                                // every move.
                                previewIndex = hovered
                                softTick()
                            }
                        },
                        onRelease = { moved, onPill, _ ->
                            if (onPill) {
                                // The release position picks the cell, so a plain tap commits the
                                // tapped cell; a release outside the dock commits nothing.
                                val picked = (moved.x / cellPx).toInt().coerceIn(0, count - 1)
                                // Re-picking the current cell gives no tick or commit; finger and
                                // preview are cleared either way, so the highlight springs back.
                                if (picked != selectedIndex) {
                                    tick()
                                    onCommit(picked)
                                }
                            }
                            finger = null
                            previewIndex = -1
                        }
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                Box(
                    modifier = Modifier
                        .offset { IntOffset(stripeLeft.roundToInt(), 0) }
                        .width(with(density) { stripeW.toDp() })
                        .fillMaxHeight()
                        .graphicsLayer { scaleX = stripeScale; scaleY = stripeScale }
                        .background(palette.divider, CircleShape)
                )
                // The Row fills the same box as the highlight, so each cell's positionInParent is
                // directly a highlight offset.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    repeat(count) { index ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .onGloballyPositioned { coords ->
                                    val width = coords.size.width.toFloat()
                                    // Writes only on change and ignores the zero width before
                                    // layout, to avoid needless state updates.
                                    if (width > 0f && width != trackPx) trackPx = width
                                    val left = coords.positionInParent().x
                                    if (slotLeft.getOrElse(index) { -1f } != left) slotLeft[index] = left
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            cell(index == displayed, index)
                        }
                    }
                }
            }
        }
        // Drawn last so the 1dp outline sits above the backdrop, the highlight and the cells.
        Box(
            modifier = Modifier
                .matchParentSize()
                .border(
                    1.dp,
                    if (palette.isDark) palette.divider else androidx.compose.ui.graphics.Color.White.copy(alpha = 0.55f),
                    CircleShape
                )
        )
    }
}

@Composable
fun rememberTick(): () -> Unit {
    val type = if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_TICK else HapticFeedbackConstants.CLOCK_TICK
    return rememberTickOf(type)
}

/**
 * Below API 34, both this and rememberTick fall back to the same CLOCK_TICK.
 */
@Composable
fun rememberSoftTick(): () -> Unit {
    val type = if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_FREQUENT_TICK else HapticFeedbackConstants.CLOCK_TICK
    return rememberTickOf(type)
}

@Composable
private fun rememberTickOf(type: Int): () -> Unit {
    val haptic = LocalHapticFeedback.current
    // Remembered per haptic instance, so callers get a stable lambda across recompositions.
    return remember(haptic) { { haptic.performHapticFeedback(HapticFeedbackType(type)) } }
}

/**
 * Tracks a single pointer from first down to release. [onRelease] receives the last position,
 * whether it lies inside the bounds, and whether the pointer moved past the touch slop.
 */
fun Modifier.pickByDrag(
    slotWidth: Float,
    onPress: (Boolean) -> Unit,
    onDown: (Offset) -> Unit,
    onMove: (Offset) -> Unit,
    onRelease: (Offset, Boolean, Boolean) -> Unit,
): Modifier = composed {
    // Lets the long-lived gesture loop call the latest callbacks without restarting when they
    // change.
    val pressNow = rememberUpdatedState(onPress)
    val downNow = rememberUpdatedState(onDown)
    val moveNow = rememberUpdatedState(onMove)
    val releaseNow = rememberUpdatedState(onRelease)
    Modifier.pointerInput(slotWidth) {
        // Restarts only when slotWidth changes; a non-positive width installs no gesture handling.
        if (slotWidth <= 0f) return@pointerInput
        val slop = viewConfiguration.touchSlop
        awaitEachGesture {
            // Starts even if a child already consumed the down.
            val first = awaitFirstDown(requireUnconsumed = false)
            val downAt = first.position
            pressNow.value(true)
            downNow.value(downAt)
            var moved = downAt
            var dragged = false
            var onPill = false
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    // Follows only the first pointer; if it disappears, the loop ends with onPill
                    // still false.
                    val change = event.changes.firstOrNull { it.id == first.id } ?: break
                    moved = change.position
                    if (!dragged) {
                        // Only horizontal distance counts toward the slop.
                        if (abs(moved.x - downAt.x) > slop) {
                            dragged = true
                        } else {
                            if (!change.pressed) {
                                onPill = moved.x in 0f..size.width.toFloat() && moved.y in 0f..size.height.toFloat()
                                break
                            }
                            // Before the slop is passed, nothing is consumed or reported, so a
                            // parent scroller still sees the events.
                            continue
                        }
                    }
                    // Once dragging, every change, including the final up, is consumed and
                    // reported as a move.
                    change.consume()
                    moveNow.value(moved)
                    if (!change.pressed) {
                        onPill = moved.x in 0f..size.width.toFloat() && moved.y in 0f..size.height.toFloat()
                        break
                    }
                }
            } finally {
                // Clears the pressed state even if the gesture is cancelled; the release callback
                // runs only when the loop ends normally.
                pressNow.value(false)
            }
            releaseNow.value(moved, onPill, dragged)
        }
    }
}
