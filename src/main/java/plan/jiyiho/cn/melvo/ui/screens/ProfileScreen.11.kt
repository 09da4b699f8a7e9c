package plan.jiyiho.cn.melvo.ui.screens

import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Staggered fade-and-scale entrance for a tile; snaps straight to visible when motion is disabled.
@Composable
private fun TileIn(index: Int, enabled: Boolean, content: @Composable () -> Unit) {
    // Starting at 1 when disabled keeps the first frame fully visible before the effect runs.
    val progress = remember { Animatable(if (enabled) 0f else 1f) }
    LaunchedEffect(index, enabled) {
        if (!enabled) {
            // Jumps to fully visible if motion is turned off while an animation is still running.
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // Stagger is 40 ms per index, so index 5 waits 200 ms before animating.
        delay(index * 40L)
        progress.animateTo(1f, tween(240, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
    }
    Box(
        Modifier.graphicsLayer {
            alpha = progress.value
            // Scale runs from 0.82 at progress 0 to 1.0 at progress 1, so halfway (0.5) draws at
            // 0.91.
            val s = 0.82f + 0.18f * progress.value
            scaleX = s; scaleY = s
        }
    ) { content() }
}

@Composable
private fun HeaderWash(spec: CoverSpec) {
    val palette = LocalMelvoPalette.current
    val headerAlpha = if (palette.isDark) 0.26f else 0.3f
    val accent by animateColorAsState(rememberCoverAccent(spec), tween(1000), label = "headerWash")
    Box(Modifier.fillMaxSize().alpha(headerAlpha)) {
        Canvas(Modifier.fillMaxSize()) {
            // Accent fades to fully transparent by 22% of the height, leaving the rest undrawn.
            drawRect(
                Brush.verticalGradient(
                    0f to accent,
                    0.06f to accent.copy(alpha = 0.72f),
                    0.22f to accent.copy(alpha = 0f),
                )
            )
        }
    }
}

// 系统"动画时长"设为关闭（scale=0）时视为禁用动效；读取失败时默认启用。
@Composable
private fun rememberMotionEnabled(): Boolean {
    val context = LocalContext.current
    // Read once per context, so a later settings change is not seen until the context changes.
    return remember(context) {
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) > 0f
        }.getOrDefault(true)
    }
}
