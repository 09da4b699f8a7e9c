package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

// Draws one variant of the onboarding illustration at the given pixel size and alpha:
// 0 is the ink mark, 1 a gradient music tile, anything else a folder tile.
@Composable
private fun FlyVariant(variant: Int, w: Float, h: Float, alpha: Float) {
    val palette = LocalMelvoPalette.current
    val density = LocalDensity.current
    // Callers pass pixels, so both sides are converted with the current density; the box then
    // covers exactly w by h pixels.
    val wDp = with(density) { w.toDp() }
    val hDp = with(density) { h.toDp() }
    // Alpha is applied to the whole layer, so the tile and its icon fade as one image.
    Box(
        modifier = Modifier
            .size(wDp, hDp)
            .graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.TopStart
    ) {
        when (variant) {
            // The mark is sized from the width alone; the height only sizes the enclosing box.
            0 -> InkMark(size = wDp)
            1 -> {
                // Corner radius and icon size scale with width: a 100 dp tile gets 17 dp corners
                // and a 34 dp icon.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(wDp * 0.17f))
                        .background(
                            brush = Brush.linearGradient(listOf(Color(0xFF3E4A45), Color(0xFFA2ACA1))),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = MvIcons.Outlined.libraryMusic,
                        contentDescription = null,
                        modifier = Modifier.size(wDp * 0.34f),
                        tint = Color(0xFFE9ECE8),
                    )
                }
            }
            else -> {
                // Clip and border share one shape, so the border traces the clipped corners (100
                // dp wide: 28 dp radius, 47 dp icon).
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(wDp * 0.28f))
                        .background(palette.surface)
                        .border(1.dp, palette.divider, RoundedCornerShape(wDp * 0.28f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = MvIcons.Outlined.folder,
                        contentDescription = null,
                        modifier = Modifier.size(wDp * 0.47f),
                        tint = palette.onSurface,
                    )
                }
            }
        }
    }
}
