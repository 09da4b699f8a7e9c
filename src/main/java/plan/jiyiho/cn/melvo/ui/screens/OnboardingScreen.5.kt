package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import kotlin.math.abs
import kotlin.math.min

@Composable
private fun WaveBg() {
    val pal = LocalMelvoPalette.current

    // Per-bar period and phase offset of the triangle wave
    val periods = remember {
        listOf(
            0.86f, 1.12f, 0.74f, 1.28f, 0.92f, 1.05f, 0.78f, 1.2f, 0.88f, 1.34f,
            0.72f, 1.1f, 0.96f, 1.24f, 0.82f, 1.08f, 0.76f, 1.16f, 0.9f, 1.02f,
        )
    }
    // Read by the same index as periods, so it needs at least as many entries.
    val rnds = remember {
        listOf(
            -0.2f, -0.7f, -0.35f, -0.1f, -0.55f, -0.8f, -0.4f, -0.15f, -0.6f, -0.45f,
            -0.25f, -0.7f, -0.05f, -0.5f, -0.3f, -0.65f, -0.4f, -0.2f, -0.55f, -0.35f,
        )
    }

    var phase by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        // Phase gains about 1 per second, so each bar repeats every 2 × period seconds.
        while (true) { delay(40); phase += 0.04f }
    }

    val density = LocalDensity.current
    Canvas(Modifier.size(272.dp, 60.dp).graphicsLayer { this.alpha = 0.45f }) {
        val gap = with(density) { 8.dp.toPx() }
        val barW = with(density) { 5.dp.toPx() }
        // 20 bars of 5dp with 8dp gaps total 252dp, so x starts 10dp into the 272dp canvas.
        val total = periods.size * barW + (periods.size - 1) * gap
        var x = (size.width - total) / 2f
        periods.forEachIndexed { i, period ->
            val mod = ((phase / period + rnds[i]) % 2f + 2f) % 2f
            // Kotlin's % keeps the dividend's sign, so adding 2 and taking % again keeps mod in
            // [0, 2); tri then peaks at 1 when mod is 1.
            val tri = 1f - abs(mod - 1f)
            // Heights run from 12dp to 46dp, which fits inside the 60dp canvas.
            val h = with(density) { (tri * 34f + 12f).dp.toPx() }
            // Bars fade out towards the left and right edges of the canvas
            val fade = 0.16f * total + 1f
            // Alpha rises linearly from 0 at either edge over fade px; the +1 keeps the divisor
            // above zero.
            val barAlpha = min(x / fade, min((size.width - x - barW) / fade, 1f)).coerceIn(0f, 1f)
            drawRoundRect(
                color = pal.accent.copy(alpha = barAlpha),
                topLeft = Offset(x, size.height / 2f - h / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f, barW / 2f),
            )
            x += barW + gap
        }
    }
}
