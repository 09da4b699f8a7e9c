package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * Dropdown menu shown in a popup next to [anchor], animating in and out.
 * When [content] is given, it is drawn behind the menu's translucent surface.
 */
@Composable
fun MvDropdownMenu(
    anchor: Rect?,
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<MvMenuItem>,
    onItemClick: (Int) -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    val p = LocalMelvoPalette.current
    val density = LocalDensity.current
    var mounted by remember { mutableStateOf(expanded) }
    val prog = remember { Animatable(if (expanded) 1f else 0f) }

    // Keeps the popup mounted until the exit animation ends. If expanded turns true mid-exit, this
    // effect is cancelled, so mounted is never reset to false.
    LaunchedEffect(expanded) {
        if (expanded) {
            mounted = true
            prog.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 700f, visibilityThreshold = 0.001f))
        } else if (mounted) {
            prog.animateTo(0f, tween(180, easing = MvMotion.exit))
            mounted = false
        }
    }

    // Without an anchor there is nothing to position against, so nothing is drawn.
    if (!mounted || anchor == null) return

    val shape = RoundedCornerShape(14.dp)
    val positionProvider = object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect,
            windowSize: IntSize,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
        ): IntOffset {
            val margin = with(density) { 12.dp.toPx() }
            val gap = with(density) { 6.dp.toPx() }
            // Right-aligns the menu to the anchor's right edge. The upper bound is floored at
            // margin so coerceIn never gets max < min when the menu is wider than the window. With
            // margin 24px, a 400px window and a 300px menu, x is capped at 76.
            val x = (anchor.right - popupContentSize.width)
                .coerceIn(
                    margin,
                    (windowSize.width - margin - popupContentSize.width).coerceAtLeast(margin),
                )
            // Uses the anchor Rect passed in, not anchorBounds.
            val below = anchor.bottom + gap
            // Flip above the anchor when there is no room below it.
            val y = if (below + popupContentSize.height > windowSize.height - margin) {
                anchor.top - gap - popupContentSize.height
            } else {
                below
            }.coerceAtLeast(margin)
            return IntOffset(x.roundToInt(), y.roundToInt())
        }
    }
    val properties = PopupProperties(focusable = true)

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = properties,
    ) {
        // The spring (damping 0.72) overshoots past 1, and alpha must stay within 0..1.
        val progress = prog.value.coerceIn(0f, 1f)
        val menuBorder = if (p.isDark) Color.White.copy(alpha = 0.17f) else p.divider
        Box(
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .widthIn(min = 192.dp, max = 300.dp)
                .graphicsLayer {
                    alpha = progress
                    // Scales from 0.92 to 1 around the top-right corner, the corner nearest the
                    // anchor.
                    val scale = 0.92f + 0.08f * progress
                    scaleX = scale
                    scaleY = scale
                    transformOrigin = TransformOrigin(1f, 0f)
                }
                .clip(shape),
        ) {
            // Draw the caller's content behind the translucent surface.
            if (content != null) {
                // matchParentSize keeps the caller's content from changing the menu's measured
                // size.
                Box(Modifier.matchParentSize()) { content() }
            }
            Box(
                Modifier
                    .matchParentSize()
                    .background(p.surface.copy(alpha = if (content == null) 1f else 0.55f)),
            )
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.14f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )

            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, menuBorder, shape)
                    .padding(vertical = 5.dp),
            ) {
                items.forEachIndexed { i, item ->
                    if (item.separatorBefore) {
                        HorizontalDivider(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = p.divider)
                    }
                    // Rows fade in one after another.
                    val rowAlpha = ((prog.value - 0.18f - i * 0.07f) / 0.45f).coerceIn(0f, 1f)
                    MvMenuRow(item, rowAlpha) { onItemClick(i) }
                }
            }
        }
    }
}
