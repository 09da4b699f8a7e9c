/*
 * Draws an icon that morphs between a play triangle and two pause bars, driven by an animation
 * fraction that survives recomposition. Each change to playing moves the fraction toward 1 when
 * playing or 0 otherwise, snapping when the system animator duration scale is zero; the canvas
 * interpolates every vertex by it.
 */
package plan.jiyiho.cn.melvo.ui.components

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext

@Composable
fun PlayPauseMorph(playing: Boolean, color: Color, modifier: Modifier = Modifier) {
    // Starts at the end state for the initial value, so the first frame does not animate.
    val t = remember { Animatable(if (playing) 1f else 0f) }
    val ctx = LocalContext.current
    // Read once while this stays composed, so later changes to the setting are not picked up.
    val reduceMotion = remember {
        Settings.Global.getFloat(
            ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
        ) == 0f
    }
    LaunchedEffect(playing) {
        val target = if (playing) 1f else 0f
        if (reduceMotion) t.snapTo(target)
        else t.animateTo(target, spring(dampingRatio = 0.72f, stiffness = 620f))
    }
    Canvas(modifier) {
        val a = t.value
        // Linear interpolation: with a = 0.5, mix(13.5f, 11f) gives 12.25.
        fun mix(from: Float, to: Float) = from + (to - from) * a
        // 24x24 grid: at 0 both halves form a play triangle, at 1 they become two pause bars
        val u = size.width / 24f; val v = size.height / 24f
        val left = Path().apply {
            moveTo(mix(8f, 7f) * u, mix(5f, 5f) * v)
            lineTo(mix(13.5f, 11f) * u, mix(8.5f, 5f) * v)
            lineTo(mix(13.5f, 11f) * u, mix(15.5f, 19f) * v)
            lineTo(mix(8f, 7f) * u, mix(19f, 19f) * v)
            close()
        }
        val rightXFrom = 13.5f
        val right = Path().apply {
            // At a = 0 this edge coincides with the left half's right edge, joining both into one
            // triangle pointing to (19, 12).
            moveTo(mix(rightXFrom, 13f) * u, mix(8.5f, 5f) * v)
            lineTo(mix(19f, 17f) * u, mix(12f, 5f) * v)
            lineTo(mix(19f, 17f) * u, mix(12f, 19f) * v)
            lineTo(mix(rightXFrom, 13f) * u, mix(15.5f, 19f) * v)
            close()
        }
        drawPath(left, color)
        drawPath(right, color)
    }
}
