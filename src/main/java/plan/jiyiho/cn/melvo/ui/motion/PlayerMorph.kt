/*
 * Draws a transition between a small capsule and a full-screen player, driven by one externally
 * animated progress value from 0 to 1. Layout reports the host's window offset and size, and
 * cardOf turns progress into a rect that grows from the reported card rect to the whole host. That
 * rect feeds three layers in order: a scrim and tinted rounded silhouette drawn behind, the
 * full-screen content scaled and clipped into it, and an optional overlay composed on top that
 * slides from the capsule rect toward its place inside the scaled content. Corners, colours and
 * fades all derive from the same progress through the private easing helpers.
 */
package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * Progress fractions and levels for the morph; for example, the card colour finishes blending at p
 * = 0.5 and the scrim reaches at most 16% black.
 */
private const val CARD_COLOR_SPAN = 0.5f
private const val CLOSE_CARD_FADE_SPAN = 0.2f
private const val CONTENT_FADE_END = 0.85f
private const val CONTENT_FADE_START = 0.3f
private const val CORNER_TAPER_START = 0.8f
private const val OPEN_CARD_FADE_SPAN = 0.14f
private const val SCRIM_ALPHA = 0.16f

// Corner radius goes from the capsule radius to the card radius up to
// CORNER_TAPER_START, then tapers to square at full progress.
private fun morphCorner(p: Float, capsulePx: Float, cardPx: Float): Float {
    if (p < CORNER_TAPER_START) {
        return lerpF(capsulePx, cardPx, p / CORNER_TAPER_START)
    }
    // Past the taper start the radius shrinks linearly to zero; for example, p = 0.9 gives (0.9 -
    // 0.8) / 0.2 = 0.5, which is half the card radius.
    return lerpF(cardPx, 0f, (p - CORNER_TAPER_START) / (1f - CORNER_TAPER_START))
}

private fun smoothStep(t: Float): Float {
    // Clamping first keeps 3x² - 2x³ within [0, 1] with an eased start and end; 0.5 maps to 0.5
    // and 0.25 maps to 0.15625.
    val x = t.coerceIn(0f, 1f)
    return x * x * (3f - x * 2f)
}

/**
 * Each edge is interpolated separately, and the fraction is not clamped.
 */
private fun lerpRect(a: Rect, b: Rect, f: Float): Rect = Rect(
    lerpF(a.left, b.left, f),
    lerpF(a.top, b.top, f),
    lerpF(a.right, b.right, f),
    lerpF(a.bottom, b.bottom, f),
)

/**
 * Paints the player card morph driven by the externally animated [progress]:
 * a scrim and the card silhouette behind, the full-screen [content] scaled and
 * clipped into that silhouette, and, mid-morph, [cardContent] travelling from
 * [capsuleRect] to the card's [contentRect] area.
 */
@Composable
fun PlayerMorphHost(
    progress: Animatable<Float, AnimationVector1D>,
    closing: Boolean,
    cardRect: Rect?,
    capsuleRect: Rect?,
    contentRect: Rect?,
    cardColor: Color,
    matColor: Color,
    capsuleCorner: Dp,
    cardCorner: Dp,
    cardContent: (@Composable (contentCorner: Dp) -> Unit)?,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // The silhouette and the content clip use these fixed 30dp and 40dp radii, while the
    // capsuleCorner and cardCorner parameters only shape the overlay's corner.
    val capsuleCornerPx = with(density) { 30.dp.toPx() }
    val cardCornerPx = with(density) { 40.dp.toPx() }
    val capsuleCornerRadius = with(density) { capsuleCorner.toPx() }
    val cardCornerRadius = with(density) { cardCorner.toPx() }

    // Both values stay zero until the first layout, so cardOf yields an empty rect and the overlay
    // is skipped by its hostSize width check.
    var hostOffset by remember { mutableStateOf(Offset.Zero) }
    var hostSize by remember { mutableStateOf(Size.Zero) }

    // The card's rect if the layout has reported it, else the full host shape.
    fun cardOf(p: Float): Rect {
        // Window-space rects are shifted into host-local coordinates, then each edge moves
        // linearly to the host bounds, so p = 0 gives the card rect and p = 1 gives the whole
        // host.
        val full = cardRect?.translate(-hostOffset) ?: Rect(Offset.Zero, hostSize)
        return Rect(
            left = lerpF(full.left, 0f, p),
            top = lerpF(full.top, 0f, p),
            right = lerpF(full.right, hostSize.width, p),
            bottom = lerpF(full.bottom, hostSize.height, p),
        )
    }

    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                hostOffset = coords.positionInWindow()
                hostSize = Size(coords.size.width.toFloat(), coords.size.height.toFloat())
            }
            .drawBehind {
                val p = progress.value.coerceIn(0f, 1f)
                // Fully open: nothing to paint behind the content.
                if (p >= 0.999f) return@drawBehind
                drawRect(Color.Black.copy(alpha = SCRIM_ALPHA * p))
                val r = cardOf(p)
                val corner = morphCorner(p, capsuleCornerPx, cardCornerPx)
                // The silhouette fades in from nothing, fully opaque by p = 0.14 when opening or
                // by 0.2 when closing; opening at p = 0.07 gives smoothStep(0.5) = 0.5 alpha.
                val fadeSpan = if (closing) CLOSE_CARD_FADE_SPAN else OPEN_CARD_FADE_SPAN
                drawRoundRect(
                    color = lerp(cardColor, matColor, smoothStep(p / CARD_COLOR_SPAN)).copy(
                        alpha = smoothStep(p / fadeSpan),
                    ),
                    topLeft = r.topLeft,
                    size = r.size,
                    cornerRadius = CornerRadius(corner),
                )
            },
    ) {
        // Full-screen content scaled from its top-left into the current card
        // rect, clipped to the card's corners and faded in part-way through.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val p = progress.value.coerceIn(0f, 1f)
                    // At full progress the block returns before setting any transform, clip or
                    // alpha.
                    if (p >= 0.999f) return@graphicsLayer
                    val r = cardOf(p)
                    // A single scale taken from the width keeps the content's aspect ratio, and
                    // the floor avoids dividing by zero while the card width is still zero.
                    val s = (r.width / size.width).coerceAtLeast(0.01f)
                    transformOrigin = TransformOrigin(0f, 0f)
                    scaleX = s
                    scaleY = s
                    translationX = r.left
                    translationY = r.top
                    // The content stays invisible until p = 0.3 and is opaque from p = 0.85; p =
                    // 0.575 gives alpha 0.5.
                    alpha = ((p - 0.30f) / 0.55f).coerceIn(0f, 1f)
                    // The shape is measured in the layer's unscaled space, so height and radius
                    // are divided by s to land at card size after scaling; with s = 0.5 and a card
                    // height of 300, the clip height is 600 and a 40 px corner becomes 80.
                    val clipHeight = r.height / s
                    val cornerRadius = morphCorner(p, capsuleCornerPx, cardCornerPx) / s
                    shape = MorphCardShape(clipHeight, cornerRadius)
                    clip = true
                },
        ) {
            content()
        }
        // Mid-morph overlay: moves from the capsule rect to the content rect
        // inside the scaled card, with its corner going from the capsule corner
        // to the scaled card corner.
        val p = progress.value.coerceIn(0f, 1f)
        // Reading progress during composition recomposes this part on every frame. The overlay
        // exists only strictly between the ends, and only once layout has reported a size.
        if (p > 0.001f && p < 0.999f && cardContent != null && hostSize.width > 1f) {
            val capsuleInHost = capsuleRect?.translate(-hostOffset)
            val contentInHost = contentRect?.translate(-hostOffset)
            if (capsuleInHost != null && contentInHost != null) {
                val card = cardOf(p)
                val s = (card.width / hostSize.width).coerceAtLeast(0.01f)
                // The target applies the same top-left scale and offset as the content layer, so
                // it sits where the content rect appears inside the shrunken content; with s =
                // 0.5, card.left = 270 and a content left of 100, the target left is 320.
                val target = Rect(
                    card.left + contentInHost.left * s,
                    card.top + contentInHost.top * s,
                    card.left + contentInHost.right * s,
                    card.top + contentInHost.bottom * s,
                )
                // The overlay moves linearly from the capsule rect at p = 0 toward the target, and
                // it is dropped when it is under a pixel on either side.
                val overlay = lerpRect(capsuleInHost, target, p)
                if (overlay.width > 1f && overlay.height > 1f) {
                    val wDp = with(density) { overlay.width.toDp() }
                    val hDp = with(density) { overlay.height.toDp() }
                    val cornerDp = with(density) {
                        // The corner goes from the capsule radius to the card radius scaled by s,
                        // matching the shrunken content.
                        lerpF(capsuleCornerRadius, s * cardCornerRadius, p).toDp()
                    }
                    Box(
                        Modifier
                            .offset { IntOffset(overlay.left.toInt(), overlay.top.toInt()) }
                            .size(wDp, hDp)
                            .clip(RoundedCornerShape(cornerDp)),
                    ) {
                        cardContent(cornerDp)
                    }
                }
            }
        }
    }
}

/**
 * This is an unclamped linear interpolation, so a fraction outside [0, 1] extrapolates past the
 * endpoints.
 */
private fun lerpF(start: Float, stop: Float, fraction: Float): Float = start + (stop - start) * fraction
