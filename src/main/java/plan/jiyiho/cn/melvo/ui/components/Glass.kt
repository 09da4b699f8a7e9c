package plan.jiyiho.cn.melvo.ui.components

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Shader
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The shared "frosted pill" surface: a blurred (optionally saturated) copy
 * of the shared [layer] behind the pill, a tint, an optional top sheen and
 * an optional 1dp border, with [content] drawn on top.
 *
 * The blurred layer is only drawn when [layer] is set and the device runs
 * Android 12 (S) or later; otherwise only the tint, sheen and border show.
 */
@Composable
fun MvGlassPill(
    modifier: Modifier = Modifier,
    shape: Shape,
    backgroundColor: Color,
    borderColor: Color? = null,
    layer: GraphicsLayer? = null,
    /** Window position of [layer]'s origin; the layer is shifted by this minus the pill's own window position. */
    offset: Offset = Offset.Zero,
    /** Blur radius applied to the drawn [layer]. */
    blurRadius: Dp = 12.dp,
    saturate: Boolean = false,
    sheen: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current
    // RenderEffect needs Android 12 (S); on older devices this stays null and the blurred layer is
    // skipped even when a layer is given.
    val renderEffect: RenderEffect? = if (layer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val blurR = with(density) { blurRadius.toPx() }
        // Keyed on the pixel radius, so a density change rebuilds the effect.
        remember(saturate, blurR) {
            // CLAMP repeats edge pixels, so the blur does not fade to transparent at the layer's
            // edges.
            var nodeEffect = android.graphics.RenderEffect.createBlurEffect(
                blurR,
                blurR,
                Shader.TileMode.CLAMP,
            )
            if (saturate) {
                val matrix = ColorMatrix()
                // 1 leaves colours unchanged and 0 is grayscale, so 1.5 boosts saturation by half.
                matrix.setSaturation(1.5f)
                // The inner colour filter is computed first, and its result is then blurred.
                nodeEffect = android.graphics.RenderEffect.createChainEffect(
                    nodeEffect,
                    android.graphics.RenderEffect.createColorFilterEffect(
                        ColorMatrixColorFilter(matrix)
                    ),
                )
            }
            nodeEffect.asComposeRenderEffect()
        }
    } else null

    // This pill's own origin in window coords, used to line the shared layer up behind it.
    var windowOrigin by remember { mutableStateOf(Offset.Zero) }

    // Children draw in order, back to front: blurred layer, tint, sheen, border, content.
    Box(
        modifier.onGloballyPositioned { windowOrigin = it.positionInWindow() },
    ) {
        if (layer != null && renderEffect != null) {
            // The shared layer, blurred and placed behind this pill's origin.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(shape)
                    .graphicsLayer { this.renderEffect = renderEffect }
                    .drawBehind {
                        drawContext.canvas.save()
                        // For example, with the layer origin at window (0, 0) and the pill at (40,
                        // 300), the layer is drawn at (-40, -300), so the part behind the pill
                        // shows through.
                        drawContext.canvas.translate(offset.x - windowOrigin.x, offset.y - windowOrigin.y)
                        drawLayer(layer)
                        // Restores the canvas so the translation does not leak into later drawing.
                        drawContext.canvas.restore()
                    }
            )
        }
        Box(
            Modifier
                .matchParentSize()
                .clip(shape)
                .background(backgroundColor)
        )
        if (sheen) {
            Box(
                Modifier
                    .matchParentSize()
                    .clip(shape)
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.White.copy(alpha = 0.14f), Color.Transparent)
                        )
                    )
            )
        }
        if (borderColor != null) {
            Box(
                Modifier
                    .matchParentSize()
                    .border(1.dp, borderColor, shape)
            )
        }
        content()
    }
}
