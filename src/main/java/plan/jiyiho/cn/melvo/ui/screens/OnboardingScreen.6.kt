package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// One animated slot per character of the wordmark: horizontal position,
// enter progress and exit progress.
private class WordSlot(
    val ch: String,
    val x: Animatable<Float, AnimationVector1D>,
    val enter: Animatable<Float, AnimationVector1D>,
    val exit: Animatable<Float, AnimationVector1D>,
)

@Composable
private fun WordmarkMorph(text: String, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val style = TextStyle(fontSize = 42.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 8.sp)
    val slots = remember { mutableStateMapOf<String, WordSlot>() }

    LaunchedEffect(text) {
        val widths = text.map { measurer.measure(it.toString(), style).size.width.toFloat() }
        val gap = with(density) { 8.sp.toPx() }
        // The gap is added after every character, including the last, so the row sits half a gap
        // left of true centre. With widths summing to 200px, a 20px gap, 5 characters and 320dp =
        // 800px, start x = (800 - 300) / 2 = 250.
        val total = widths.sum() + gap * text.length
        val screenW = with(density) { 320.dp.toPx() }
        var x = (screenW - total) / 2f
        val seen = mutableSetOf<String>()
        // Slots are keyed by character, so a repeated character shares one slot and ends at its
        // last occurrence's position.
        text.forEachIndexed { i, ch ->
            val key = ch.toString()
            seen += key
            val tx = x
            x += widths[i] + gap
            val existing = slots[key]
            if (existing == null) {
                val s = WordSlot(key, Animatable(tx), Animatable(0f), Animatable(1f))
                slots[key] = s
                launch {
                    delay(120L * i)
                    s.enter.animateTo(1f, tween(650, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)))
                }
            } else {
                // A new text restarts the effect, which cancels any pending exit and its removal,
                // so a reused slot is snapped back to fully shown.
                if (existing.exit.value < 1f) existing.exit.snapTo(1f)
                launch { existing.x.animateTo(tx, tween(680, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f))) }
            }
        }
        // Removal runs later inside launched coroutines, so filter a copy of the values.
        slots.values.toList().filter { it.ch !in seen }.forEach { s ->
            launch {
                s.exit.animateTo(0f, tween(280))
                slots.remove(s.ch)
            }
        }
    }

    Box(modifier.size(320.dp, 56.dp)) {
        slots.values.forEach { s ->
            val t = s.enter.value
            val e = s.exit.value
            Text(
                s.ch,
                modifier = Modifier
                    .offset { IntOffset(s.x.value.roundToInt(), 0) }
                    .graphicsLayer {
                        alpha = t * e
                        // The overshooting easing pushes t past 1, so the scale briefly exceeds 1.
                        val sc = 0.3f * t + 0.7f
                        scaleX = sc; scaleY = sc
                        translationY = (1f - t) * 10f + (1f - e) * 14f
                    },
                style = style.copy(color = p.onSurface),
            )
        }
    }
}
