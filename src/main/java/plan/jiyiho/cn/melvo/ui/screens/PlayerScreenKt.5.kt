package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.MeshGradientBackdrop
import plan.jiyiho.cn.melvo.ui.components.meshColorsFor
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Fullscreen cover stage sized to the available space.
@Composable
private fun CoverStage(
    modifier: Modifier,
    spec: CoverSpec,
    dimmed: Boolean = false,
    onBoundsChanged: (Rect) -> Unit = {},
    onClick: () -> Unit = {},
) {
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // Square side is the smaller of width less 48dp and height less 16dp. On a 400×700dp space
        // that is min(352, 684) = 352dp.
        val s = minOf(maxWidth - 48.dp, maxHeight - 16.dp)
        // Dimming only zeroes alpha, so the box keeps its layout slot and goes on reporting window
        // bounds. Bounds come after size, so they are the square's.
        Box(
            Modifier
                .size(s)
                .clickable(onClick = onClick)
                .graphicsLayer { alpha = if (dimmed) 0f else 1f }
                .onGloballyPositioned { onBoundsChanged(it.boundsInWindow()) }
        ) {
            Cover(spec, Modifier.fillMaxSize(), 18.dp)
        }
    }
}

@Composable
private fun MeshBg(spec: CoverSpec, variant: Int = 0) {
    val pal = LocalMelvoPalette.current
    val accent = rememberCoverAccent(spec)
    // Mesh colors are rebuilt only when the accent changes.
    val colors = remember(accent) { meshColorsFor(accent) }
    Box(Modifier.fillMaxSize()) {
        MeshGradientBackdrop(
            colors = colors,
            modifier = Modifier.fillMaxSize(),
            variant = variant
        )
        // fade to palette.background toward the bottom
        Canvas(Modifier.fillMaxSize()) {
            // The top 34% shows the mesh unchanged. It blends into the palette background by 86%
            // of the height, which is solid below.
            drawRect(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.34f to Color.Transparent,
                    0.86f to pal.background,
                    1f to pal.background,
                )
            )
        }
    }
}
