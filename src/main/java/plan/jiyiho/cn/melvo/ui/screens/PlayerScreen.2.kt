package plan.jiyiho.cn.melvo.ui.screens

import android.os.Build
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.rememberReadySpec
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Starts a lyric search for the trimmed query unless one is running or a candidate is already chosen.
private fun launchLrcSearch(
    scope: CoroutineScope,
    queryText: MutableState<String>,
    loading: MutableState<Boolean>,
    selected: MutableState<LrcLibrary.Candidate?>,
    message: MutableState<String?>,
    candidates: MutableState<List<LrcLibrary.Candidate>?>
) {
    val q = queryText.value.trim()
    // A running search or an already chosen candidate blocks a new one, so a repeated tap cannot
    // start a second request.
    if (q.isEmpty() || loading.value || selected.value != null) return
    // Loading is set before the launch, so the guard above already rejects a second call made
    // before the coroutine starts.
    loading.value = true
    message.value = null
    // Old results are cleared so they don't show while the new search runs.
    candidates.value = null
    scope.launch { searchLrc(q, candidates, loading) }
}

@Composable
private fun DynBg(spec: CoverSpec) {
    val palette = LocalMelvoPalette.current
    val intensity = if (palette.isDark) 0.5f else 0.62f
    // 后台像素模糊仅 API 31+ 生效。
    val blurOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val ready = rememberReadySpec(spec)
    val tint1 by animateColorAsState(targetValue = Color(ready.c1), animationSpec = tween(1000), label = "dynC1")
    val tint2 by animateColorAsState(targetValue = Color(ready.c2), animationSpec = tween(1000), label = "dynC2")
    Box(modifier = Modifier.fillMaxSize()) {
        // 1. 低饱和渐变底
        Box(modifier = Modifier.fillMaxSize().alpha(intensity)) {
            // inner: a CSS-ish mesh, built from soft radial gradients
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The radius is 0.85 of the longer side, e.g. 1080×2400 gives 2040, so each glow
                // spans most of the screen.
                val r = maxOf(size.width, size.height) * 0.85f
                drawRect(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0f to tint2,
                            0.5f to tint2.copy(alpha = 0.9f),
                            1f to tint2.copy(alpha = 0f)
                        ),
                        center = Offset(x = size.width * 0.3f, y = size.height * 0.2f),
                        radius = r,
                        tileMode = TileMode.Clamp
                    )
                )
                // This is drawn over the first gradient, so its tint1 centre stays on top.
                drawRect(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0f to tint1,
                            0.55f to tint2.copy(alpha = 0.85f),
                            1f to tint2.copy(alpha = 0f)
                        ),
                        center = Offset(x = size.width * 0.7f, y = size.height * 0.7f),
                        radius = r,
                        tileMode = TileMode.Clamp
                    )
                )
            }
            if (blurOk) {
                // Below API 31 the cover layer is skipped and only the gradient mesh shows. The
                // 1.4 scale pushes the cover's blurred edges beyond the box.
                Cover(
                    spec = ready,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(radius = 64.dp)
                        .graphicsLayer { scaleX = 1.4f; scaleY = 1.4f },
                    cornerRadius = ((0).dp)
                )
            }
        }
        // 底部渐隐到背景色
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This fade sits outside the alpha box, so the bottom 8% is fully opaque background
            // whatever the intensity.
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = *arrayOf(
                        0f to Color.Transparent,
                        0.4f to Color.Transparent,
                        0.92f to palette.background,
                        1f to palette.background
                    )
                )
            )
        }
    }
}
