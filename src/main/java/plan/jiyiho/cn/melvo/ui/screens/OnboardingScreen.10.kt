package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Animated background blobs of the onboarding screen: two soft radial gradients
// that grow, shrink and drift on a looping animation.
@Composable
private fun Blobs() {
    val p = LocalMelvoPalette.current
    // Remembered so recomposition keeps the running value instead of restarting at 0.
    val idle = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        idle.animateTo(1f, tween(14_000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
        // Loops until the composable leaves composition, which cancels this effect. Each cycle is
        // 18 s down and 14 s up, so 32 s in all.
        while (true) {
            idle.animateTo(0f, tween(18_000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
            idle.animateTo(1f, tween(14_000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
        }
    }
    val leftBlobColor = if (p.isDark) Color(0xFF3E4A45) else Color(0xFFB9C4B6)
    val rightBlobColor = if (p.isDark) Color(0xFF4A4436) else Color(0xFFD8CDBC)
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = 0.55f },
    ) {
        Box(
            Modifier
                .size(300.dp)
                .offset((-60).dp, (40 + 70 * idle.value).dp)
                .graphicsLayer {
                    scaleX = 1f + 0.15f * idle.value
                    // Reads the scaleX just set, so scaling stays uniform. This blob grows from
                    // 1.0 to 1.15.
                    scaleY = scaleX
                }
                .background(
                    Brush.radialGradient(
                        colors = listOf(leftBlobColor.copy(alpha = 0.9f), Color.Transparent),
                    ),
                ),
        )
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(280.dp)
                .offset(60.dp, (280 - 50 * idle.value).dp)
                .graphicsLayer {
                    scaleX = 1f - 0.10f * idle.value
                    // Shrinks from 1.0 to 0.90 while drifting up from 280 to 230 dp.
                    scaleY = scaleX
                }
                .background(
                    Brush.radialGradient(
                        colors = listOf(rightBlobColor.copy(alpha = 0.9f), Color.Transparent),
                    ),
                ),
        )
    }
}
