/*
 * Draws album covers: a gradient placeholder built from a CoverSpec's two colors and its style or
 * pattern, with the real artwork loaded through Coil on top when the spec carries an art URI.
 * Cover sends each new spec through rememberReadySpec, which preloads the artwork before handing
 * the spec back, and then crossfades from the old cover to the new one. rememberCoverAccent reads
 * one theme color from the artwork on the IO dispatcher through pickAccent. It keeps successful
 * results in a process-wide LRU keyed by URI and falls back to c2. CoverArt draws straight away,
 * with no preload and no crossfade.
 */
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
import android.util.LruCache
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.request.CachePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** CoverArt — themed placeholder, or the real cover art when present. */
@Composable
fun CoverArt(s: CoverSpec) {
    val c1 = Color(s.c1)
    val c2 = Color(s.c2)
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        when (s.style) {
            0 -> { // diagonal stripe, hard edges
                // The stripe runs along a 150° direction, so dir is (0.5, 0.866). Half is half the
                // rectangle's extent along dir, so the gradient spans the rectangle along that
                // direction: for 100×100, half = (50 + 86.6) / 2 ≈ 68.3. The paired stops at 0.46
                // and 0.54 give a hard-edged c2 band across the middle 8% of that span.
                val angle = Math.toRadians(150.0)
                val dir = Offset(sin(angle).toFloat(), -cos(angle).toFloat())
                val half = (w * abs(dir.x) + h * abs(dir.y)) / 2f
                val center = Offset(w / 2f, h / 2f)
                drawRect(
                    Brush.linearGradient(
                        0f to c1, 0.46f to c1, 0.46f to c2, 0.54f to c2,
                        0.54f to c1, 1f to c1, start = center - dir * half, end = center + dir * half,
                    ),
                )
            }
            // c2 stays solid out to 22% of the radius and blends to c1 by 55%; Clamp keeps c1
            // beyond that. The center sits at 32% across and 30% down, and the radius is 0.95 of
            // the longer side.
            1 -> { // radial glow
                drawRect(
                    Brush.radialGradient(
                        0f to c2, 0.22f to c2, 0.55f to c1,
                        center = Offset(w * 0.32f, h * 0.3f),
                        radius = max(w, h) * 0.95f,
                        tileMode = TileMode.Clamp,
                    ),
                )
            }
            // Repeated stops make hard steps: c1 for the top 34%, a thin c2 band from 34% to 42%,
            // c1 again down to 72%, then c2 for the bottom 28%.
            2 -> { // horizontal banding, hard steps
                drawRect(
                    Brush.verticalGradient(
                        0f to c1, 0.34f to c1, 0.34f to c2, 0.42f to c2, 0.42f to c1,
                        0.72f to c1, 0.72f to c2, 1f to c2,
                    ),
                )
            }
            else -> { // conic / angular
                // Every style value other than 0, 1 and 2 lands here. The sweep holds c1 through
                // 58.3% of the turn, blends to c2 at 83.3% and back to c1 at 100%, so the seam at
                // 0/1 has no visible edge.
                drawRect(
                    Brush.sweepGradient(
                        0f to c1, 0.139f to c1, 0.583f to c1, 0.833f to c2, 1f to c1,
                        center = Offset(w * 0.62f, h * 0.38f),
                    ),
                )
            }
        }
    }
    // The image is drawn after the canvas, so it covers the gradient once loaded; until then, or
    // if loading fails, the gradient shows through.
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

// 从封面取一个主色调；无封面或取色失败时回退到 c2。
// 成功取到的主色按封面 URI 缓存，同一封面不重复取色。
private val accentCache = LruCache<String, Int>(64)

/**
 * The state starts at the first spec's c2 and is not keyed, so after a spec change the previous
 * accent stays until the effect finishes. The effect restarts whenever spec changes by equality.
 * Its order: a null URI gives c2, a cache hit is applied at once, and anything else is decoded.
 */
@Composable
fun rememberCoverAccent(spec: CoverSpec): androidx.compose.ui.graphics.Color {
    val ctx = LocalContext.current
    val accentState = remember { mutableStateOf(androidx.compose.ui.graphics.Color(spec.c2)) }
    LaunchedEffect(spec) {
        val artUri = spec.artUri
        if (artUri == null) { accentState.value = androidx.compose.ui.graphics.Color(spec.c2); return@LaunchedEffect }
        accentCache.get(artUri)?.let { accentState.value = androidx.compose.ui.graphics.Color(it); return@LaunchedEffect }
        val rgb = withContext(Dispatchers.IO) {
            runCatching {
                // The 64 px decode and the separate memory cache key keep this small bitmap apart
                // from full-size cover entries. Hardware bitmaps are disabled because the drawable
                // is drawn into a software Canvas below. With READ_ONLY the disk cache is read but
                // not written.
                val req = ImageRequest.Builder(ctx).data(Uri.parse(artUri))
                    .allowHardware(false).size(64).memoryCacheKey("accent32:$artUri")
                    .diskCachePolicy(CachePolicy.READ_ONLY).build()
                val r = Coil.imageLoader(ctx).execute(req).drawable
                if (r == null) null else {
                    // A drawable without a fixed size reports -1, so both sides are clamped to at
                    // least 1 pixel.
                    val w = r.intrinsicWidth.coerceAtLeast(1); val h = r.intrinsicHeight.coerceAtLeast(1)
                    val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
                    val canvas = android.graphics.Canvas(bmp); r.setBounds(0, 0, w, h); r.draw(canvas)
                    pickAccent(bmp)
                }
            }.getOrNull()
        }
        // Only successful picks are cached, so a failed or missing decode is tried again the next
        // time the spec changes.
        if (rgb != null) { accentCache.put(artUri, rgb); accentState.value = androidx.compose.ui.graphics.Color(rgb) }
        else accentState.value = androidx.compose.ui.graphics.Color(spec.c2)
    }
    return accentState.value
}

// 缩到 32x32 后，取饱和度高且明度最接近 0.62 的像素（得分 = 饱和度 × (1 - |明度 - 0.62|)）。
private fun pickAccent(bmp: android.graphics.Bitmap): Int {
    // Worked scores: saturation 0.8 at value 0.62 scores 0.8, while full saturation at value 0.2
    // scores 1 × 0.58 = 0.58. Since every score is at least 0 and the first one beats -1, the
    // result is always a real pixel and never the BLACK default. Ties keep the earlier pixel in
    // column-by-column order.
    val small = android.graphics.Bitmap.createScaledBitmap(bmp, 32, 32, true)
    var bestScore = -1f; var bestColor = android.graphics.Color.BLACK
    val hsv = FloatArray(3)
    for (x in 0 until small.width) for (y in 0 until small.height) {
        val c = small.getPixel(x, y)
        android.graphics.Color.colorToHSV(c, hsv)
        val center = 1f - kotlin.math.abs(hsv[2] - 0.62f)
        val score = hsv[1] * center
        if (score > bestScore) { bestScore = score; bestColor = c }
    }
    return bestColor
}

// 先用 Coil 预加载新封面，加载完成（或失败）后才返回新的 spec；没有封面 URI 时直接返回新 spec。
@Composable
fun rememberReadySpec(spec: CoverSpec): CoverSpec {
    // shown starts as the first spec, so the first run of the effect returns at once. If spec
    // changes again mid-load, LaunchedEffect cancels the old run, so only the latest spec is
    // published.
    val ctx = LocalContext.current
    val shown = remember { mutableStateOf(spec) }
    LaunchedEffect(spec) {
        if (spec == shown.value) return@LaunchedEffect
        val artUri = spec.artUri
        if (artUri != null) {
            // This warms Coil's cache using the same URI string that Cover later passes as the
            // AsyncImage model. Errors are swallowed, so a failed load still switches to the new
            // spec.
            runCatching { Coil.imageLoader(ctx).execute(ImageRequest.Builder(ctx).data(artUri).allowHardware(false).build()) }
        }
        shown.value = spec
    }
    return shown.value
}

// 圆角封面：有 artUri 时显示图片，否则按 c1/c2 渐变和花纹绘制。
// 经 rememberReadySpec 等新封面就绪后再交叉淡入切换。
@Composable
fun Cover(spec: CoverSpec, modifier: Modifier = Modifier, cornerRadius: Dp = 12.dp) {
    val ready = rememberReadySpec(spec)
    Box(modifier = modifier.clip(RoundedCornerShape(cornerRadius))) {
        // The crossfade keys on the whole ready spec, so any change (colors, pattern or art) fades
        // over 400 ms.
        androidx.compose.animation.Crossfade(
            targetState = ready,
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(400),
            label = "coverSwap",
        ) { s ->
            if (s.artUri != null) {
                AsyncImage(
                    model = s.artUri,
                    contentDescription = "cover",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width; val h = size.height
                    // 径向渐变 c1→c2。
                    val cx = w / 2f; val cy = h / 4f   // 渐变中心位于水平 50%、垂直 25%。
                    // The gradient center sits at 50% across and 25% down, with a radius equal to
                    // the shorter side.
                    val gs = androidx.compose.ui.graphics.Brush.radialGradient(
                        colors = listOf(Color(s.c1), Color(s.c2)),
                        center = androidx.compose.ui.geometry.Offset(cx, cy),
                        radius = minOf(w, h),
                    )
                    drawRect(brush = gs)
                    // 按花纹类型叠加装饰。
                    when (s.pattern) {
                        CoverSpec.PATT_STRIPES -> {
                            // With no start or end, the linear gradient runs from the top-left
                            // corner toward the bottom-right. It lays a faint white sheen that
                            // peaks at 10% alpha at 30% of the way.
                            drawRect(
                                brush = androidx.compose.ui.graphics.Brush.linearGradient(
                                    colorStops = arrayOf(
                                        0f to Color.White.copy(alpha = 0f),
                                        0.30f to Color.White.copy(alpha = 0.10f),
                                        0.62f to Color.White.copy(alpha = 0.02f),
                                        1f to Color.White.copy(alpha = 0f),
                                    ),
                                ),
                            )
                        }
                        // Pattern values other than these two add nothing over the gradient.
                        CoverSpec.PATT_FINE -> {
                            // 白色半透明小圆点，隔列错行排布。
                            val dot = Color.White.copy(alpha = 0.06f)
                            val step = 96f
                            val dr = 2.5.dp.toPx()
                            var x = 0f
                            while (x < w) {
                                var y = 0f
                                // Column parity uses step (96) while columns advance by 68, so the
                                // offsets run x=0→0, 68→0, 136→48, 204→0, 272→0, 340→48. Step and
                                // spacing are raw pixels, while the dot radius is in dp.
                                var row = ((x / step).toInt() % 2) * 48f
                                while (y < h) {
                                    drawCircle(dot, dr, androidx.compose.ui.geometry.Offset(x + 24f, y + row))
                                    y += step
                                }
                                x += 68f
                            }
                        }
                    }
                }
            }
        }
    }
}

// 便捷：正方形封面。
@Composable
fun CoverSquare(spec: CoverSpec, size: Dp, cornerRadius: Dp = 12.dp, modifier: Modifier = Modifier) {
    // The size is appended after the caller's modifier, so earlier modifiers in the chain apply
    // first.
    Cover(spec, modifier.size(size), cornerRadius)
}
