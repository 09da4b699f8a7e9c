package plan.jiyiho.cn.melvo.ui.components

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import plan.jiyiho.cn.melvo.data.CoverSpec
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** CoverArt — themed placeholder, or the real cover art when present. */
@Composable
fun CoverArt(s: CoverSpec) {
    val c1 = Color(s.c1)
    val c2 = Color(s.c2)
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        // Any style other than 0, 1 or 2 falls through to the sweep gradient.
        when (s.style) {
            0 -> { // diagonal stripe, hard edges
                val angle = Math.toRadians(150.0)
                val dir = Offset(sin(angle).toFloat(), -cos(angle).toFloat())
                // Half the length of the rectangle projected onto dir, so the gradient runs edge
                // to edge along the stripe angle. At 150°, dir is (0.5, 0.866); a 100×100 canvas
                // gives half = (50 + 86.6) / 2 ≈ 68.3.
                val half = (w * abs(dir.x) + h * abs(dir.y)) / 2f
                val center = Offset(w / 2f, h / 2f)
                // Paired stops at the same offset (0.46 and 0.54) make hard colour edges instead
                // of blends.
                drawRect(
                    Brush.linearGradient(
                        0f to c1, 0.46f to c1, 0.46f to c2, 0.54f to c2,
                        0.54f to c1, 1f to c1, start = center - dir * half, end = center + dir * half,
                    ),
                )
            }
            1 -> { // radial glow
                // Clamp keeps c1 beyond 0.55 of the radius.
                drawRect(
                    Brush.radialGradient(
                        0f to c2, 0.22f to c2, 0.55f to c1,
                        center = Offset(w * 0.32f, h * 0.3f),
                        radius = max(w, h) * 0.95f,
                        tileMode = TileMode.Clamp,
                    ),
                )
            }
            2 -> { // horizontal banding, hard steps
                drawRect(
                    Brush.verticalGradient(
                        0f to c1, 0.34f to c1, 0.34f to c2, 0.42f to c2, 0.42f to c1,
                        0.72f to c1, 0.72f to c2, 1f to c2,
                    ),
                )
            }
            else -> { // conic / angular
                drawRect(
                    Brush.sweepGradient(
                        0f to c1, 0.139f to c1, 0.583f to c1, 0.833f to c2, 1f to c1,
                        center = Offset(w * 0.62f, h * 0.38f),
                    ),
                )
            }
        }
    }
    // Emitted after the canvas, so in a stacking parent the art draws over the placeholder.
    s.artUri?.let { uri ->
        val ctx = LocalContext.current
        AsyncImage(
            model = ImageRequest.Builder(ctx).data(Uri.parse(uri)).crossfade(true).build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
