package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private val EaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/** Fade + 18dp rise, staggered by delay. [active] drives re-run. */
@Composable
private fun Modifier.rise(delayMs: Int, active: Boolean): Modifier {
    val anim = remember { Animatable(0f) }
    val density = LocalDensity.current
    LaunchedEffect(active) {
        // Reset before the active check, so turning inactive hides the content and each
        // reactivation replays the rise from zero.
        anim.snapTo(0f)
        if (!active) return@LaunchedEffect
        delay(delayMs.toLong())
        anim.animateTo(1f, tween(500, easing = EaseOut))
    }
    return graphicsLayer {
        alpha = anim.value
        // Offset shrinks as the value rises: at 0.5 it is 9dp below, at 1 it rests in place.
        translationY = (1f - anim.value) * with(density) { 18.dp.toPx() }
    }
}
