/*
 * Draws an animated colour-gradient background by computing one colour per 16-pixel cell into a
 * small bitmap and letting the bitmap-filtering paint stretch it over the whole canvas. The
 * composable rebuilds the grid and bitmap whenever the palette, cell count, parameters or the
 * system animation setting change. It then loops on a fixed tick: it advances the shared clock
 * time, blends toward a new palette if one arrived, recomputes the grid on the default dispatcher,
 * copies the packed pixels into the bitmap and bumps a counter that forces a redraw. Each grid
 * pass chooses either the classic moving-point blend or one of seven stripe, ring and orbit
 * patterns, then box-blurs the channels and packs them into opaque ARGB pixels.
 */
package plan.jiyiho.cn.melvo.ui.components

import android.graphics.Bitmap
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 暖色 Mesh 渐变背景：在一张小格子图上逐格算出颜色，再用 FILTER_BITMAP 双线性采样放大铺满。
 *
 * @param colors 色板；为空时不绘制。
 * @param distortion 经典模式下的形变强度。
 * @param swirl 经典模式下的涡旋强度。
 * @param speed uTime 的推进速度。
 * @param motion 运动模式：0 = 经典网格；1–7 = [FLOW_MOTIONS] 中对应的流动样式（见 [computeFlow]）。
 */
@Composable
fun MeshGradientBackdrop(
    colors: List<Color>,
    modifier: Modifier = Modifier,
    distortion: Float = 0.7f,
    swirl: Float = 0.4f,
    speed: Float = 0.5f,
    motion: Int = 0,
) {
    // An empty palette draws nothing, which also keeps paletteCount at least 1 for the modulo and
    // division steps further down.
    if (colors.isEmpty()) return

    // When animation is off, the effect below draws a single static frame and never starts its
    // tick loop.
    val motionEnabled = rememberMotionEnabled()

    // 色板拆成 r,g,b 平铺的浮点数组。
    val targetChans = remember(colors) {
        // Index it maps to colour it / 3 and channel it % 3, so two colours become [r0, g0, b0,
        // r1, g1, b1].
        FloatArray(colors.size * 3) {
            val c = colors[it / 3]; when (it % 3) { 0 -> c.red; 1 -> c.green; else -> c.blue }
        }
    }
    val paletteCount = colors.size

    // Holds the size in cells, not pixels; it is set by onSizeChanged and is a key of the effect,
    // so a resize restarts the loop with a new bitmap.
    var cellCount by remember { mutableStateOf(Size.Zero) }
    var tick by remember { mutableIntStateOf(0) }
    // The same bitmap is reused for every frame within one effect run; only a restart replaces it.
    var frame by remember { mutableStateOf<Bitmap?>(null) }
    val paint = remember { Paint().apply { isFilterBitmap = true } }
    // Survives effect restarts and keeps the animation time and the last shown colours, so a
    // restart neither jumps back in time nor snaps to the new palette.
    val clock = remember { MeshClock() }

    Canvas(
        modifier.onSizeChanged { size ->
            cellCount = Size(
                (size.width / MESH_CELL_PX).coerceAtLeast(1f),
                (size.height / MESH_CELL_PX).coerceAtLeast(1f),
            )
        },
    ) {
        // Reading the counter inside the draw block makes the canvas redraw each tick, even though
        // the frame reference itself does not change.
        tick // 读取 tick，同一张 bitmap 像素更新后也会触发重绘。
        val buf = frame
        // Nothing is drawn before the first computed frame is published.
        if (buf != null && buf.width >= 2 && buf.height >= 2) {
            drawContext.canvas.nativeCanvas.drawBitmap(
                buf, null, android.graphics.RectF(0f, 0f, size.width, size.height), paint,
            )
        }
    }
    // 色板、格子尺寸、参数或动画开关变化时重启；色板变化时从当前显示的颜色过渡到新色板。
    androidx.compose.runtime.LaunchedEffect(
        targetChans, paletteCount, cellCount, distortion, swirl, speed, motion, motionEnabled,
    ) {
        // Example: a 1080 px wide view gives 67.5 cells, floored to 67; the width is clamped to
        // 2..120, so a very large view still costs at most 120 x 120 cells.
        val w = floor(cellCount.width).toInt().coerceIn(2, MESH_MAX_AXIS)
        val h = floor(cellCount.height).toInt().coerceIn(2, MESH_MAX_AXIS)
        val buf = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val field = MeshField(w, h)

        // Blending from the previous colours happens only when animation is on and the old palette
        // has the same number of channels; otherwise the new palette is shown at once with
        // progress already at 1.
        val old = if (motionEnabled) clock.shown?.takeIf { it.size == targetChans.size } else null
        var progress = if (old == null) 1f else 0f
        var chans = old ?: targetChans
        // Recording the colours now lets a restart that arrives mid-transition begin from whatever
        // is currently on screen.
        clock.shown = chans
        withContext(Dispatchers.Default) {
            // The grid work runs off the main thread, but the bitmap write and the state updates
            // below happen after returning to the effect's own context.
            computeMesh(field, chans, paletteCount, clock.uTime, distortion, swirl, motion)
        }
        buf.setPixels(field.px, 0, w, 0, 0, w, h)
        frame = buf
        tick++

        if (!isActive || !motionEnabled) return@LaunchedEffect
        while (true) {
            delay(MESH_TICK_MS)

            // With the default speed of 0.5, each 55 ms tick adds 0.0275 to the time.
            clock.uTime += speed * (MESH_TICK_MS / 1000f)

            if (progress < 1f) {
                // Each tick adds 55 / 700 ≈ 0.079, so the colour transition reaches 1 after 13
                // ticks, about 0.7 s, and the eased value slows the blend at both ends.
                progress = (progress + MESH_TICK_MS / MESH_COLOR_MS).coerceAtMost(1f)
                // old cannot be null here, because progress starts below 1 only when old was
                // found.
                chans = lerpChans(old!!, targetChans, smoothstep01(progress))
                clock.shown = chans
            }
            withContext(Dispatchers.Default) {
                computeMesh(field, chans, paletteCount, clock.uTime, distortion, swirl, motion)
            }
            buf.setPixels(field.px, 0, w, 0, 0, w, h)
            tick++
            if (!isActive || !motionEnabled) return@LaunchedEffect
        }
    }
}

// ── 算法 ─────────────────────────────────────────────────────────────────
// 每个格子覆盖的像素数；格子图每边最多 MESH_MAX_AXIS 格。
private const val MESH_CELL_PX = 16f
/**
 * Length of a palette transition in milliseconds.
 */
private const val MESH_COLOR_MS = 700f
private const val MESH_MAX_AXIS = 120
/**
 * Frame interval; 55 ms is roughly 18 frames per second.
 */
private const val MESH_TICK_MS = 55L
private const val TWOPI = (2.0 * PI).toFloat()

/** 按 motion 模式索引的名字表。 */
val FLOW_MOTIONS = listOf("经典网格", "极光", "柑橘", "波浪", "漩涡", "轨道", "脉冲", "烟雾")

/** accent 为空时使用的默认色板。 */
val CitrusPreset = listOf(
    Color(0xFFFFF200), Color(0xFFFF8A00), Color(0xFFFF3D00), Color(0xFFFFE08A),
)

/** 由 accent 的色相派生四色色板；accent 为空时返回 [CitrusPreset]。 */
fun meshColorsFor(accent: Color?): List<Color> {
    if (accent == null) return CitrusPreset
    val hsv = hsvOf(accent)
    val h = hsv[0]
    // Saturation is boosted and clamped, so an accent with saturation 0.4 becomes 0.52 and is then
    // raised to 0.62.
    val s = (hsv[1] * 1.3f).coerceIn(0.62f, 1f)
    // Brightness is kept high: a value of 0.5 maps to 0.73 and is raised to 0.82.
    val v = (hsv[2] * 0.9f + 0.28f).coerceIn(0.82f, 1f)
    return listOf(
        hsvColor(h + 6f, s, v),
        hsvColor(h - 14f, s, v * 0.97f),
        hsvColor(h - 32f, s * 0.88f, v * 0.92f),
        hsvColor(h + 20f, s * 0.52f, 1f),
    )
}

/**
 * Returns hue in degrees with saturation and value in 0..1, as filled in by the platform
 * conversion.
 */
fun hsvOf(c: Color): FloatArray {
    val out = FloatArray(3); android.graphics.Color.colorToHSV(c.toArgb(), out); return out
}

fun hsvColor(h: Float, s: Float, v: Float): Color {
    // Wraps any hue, including the negative offsets used above, into 0..360; for example a hue of
    // 5 with offset -14 gives -9, which becomes 351.
    val hh = ((h % 360f) + 360f) % 360f
    return Color(android.graphics.Color.HSVToColor(floatArrayOf(hh, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f))))
}

private fun smoothstep01(x: Float): Float {
    val c = x.coerceIn(0f, 1f)
    // Hermite ease: 0 maps to 0, 0.5 to 0.5, 1 to 1, with a zero slope at both ends.
    return c * c * (3f - 2f * c)
}

/**
 * Both arrays must be the same length; the caller makes sure of this by checking the size before
 * keeping the old palette.
 */
private fun lerpChans(a: FloatArray, b: FloatArray, t: Float) =
    FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }

/** 读取系统动画时长缩放，缩放为 0 时视为关闭动画；设置读不到时按开处理。 */
@Composable
fun rememberMotionEnabled(): Boolean {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The setting is read once for each context, and any exception during the read counts as
    // animation enabled.
    return androidx.compose.runtime.remember(context) {
        runCatching {
            android.provider.Settings.Global.getFloat(
                context.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            ) > 0f
        }.getOrDefault(true)
    }
}

/** motion 1–7 走 [computeFlow]，其余走经典网格算法；算完后模糊并写入像素。 */
private fun computeMesh(
    field: MeshField, chans: FloatArray, paletteCount: Int, uTime: Float,
    distortion: Float, swirl: Float, motion: Int = 0,
) {
    // Flow modes use one blur pass so their sharper bands survive, while the classic blend gets
    // two passes.
    if (motion in 1..7) {
        computeFlow(field, chans, paletteCount, uTime, motion)
        finalizeMesh(field, passes = 1)
        return
    }
    computeClassic(field, chans, paletteCount, uTime, distortion, swirl)
    finalizeMesh(field)
}

/**
 * 经典网格算法：[paletteCount] 个色点随时间游走，每格先做形变与旋转，再按反距离加权混色。
 */
private fun computeClassic(
    field: MeshField, chans: FloatArray, paletteCount: Int, uTime: Float,
    distortion: Float, swirl: Float,
) {
    val w = field.cols; val h = field.rows
    // The time is shifted and halved, so a clock value of 0 gives t = 20.75.
    val t = (uTime + 41.5f) * 0.5f

    // 每个色点当前的位置和颜色。
    val ajx = FloatArray(paletteCount); val ajy = FloatArray(paletteCount)
    val r = FloatArray(paletteCount); val g = FloatArray(paletteCount); val b = FloatArray(paletteCount)
    for (jid in 0 until paletteCount) {
        val p = 0.37f * jid
        // Each point follows its own sine and cosine path with values in 0..1; for point 0, qx =
        // 0.6 and qy = 0.8 + 0.25 = 1.05.
        val qx = 0.6f + 0.9f * fract(jid / 3f)
        val qy = 0.8f + fract((jid + 1) / 4f)
        ajx[jid] = 0.5f * sin(qx * t + p) + 0.5f
        ajy[jid] = 0.5f * cos(qy * t + 1.5f * p) + 0.5f
        r[jid] = chans[jid * 3]; g[jid] = chans[jid * 3 + 1]; b[jid] = chans[jid * 3 + 2]
    }

    var invCol = 0
    for (j in 0 until h) {
        val ay0 = (j + 0.5f) / h
        for (i in 0 until w) {
            val ax0 = (i + 0.5f) / w
            val dx = ax0 - 0.5f; val dy = ay0 - 0.5f
            // c grows from 0 at the centre to about 0.79 at a corner (distance ≈ 0.707), so a, the
            // distortion strength, falls from 1 to about 0.21.
            val c = smoothstep01(sqrt(dx * dx + dy * dy))
            val a = 1.0f - c

            // 形变：越靠近中心越强。
            var ux = ax0; var uy = ay0
            // Two passes, each one weaker by 1 / k, push the coordinate; the second pass works
            // from the values the first pass has already moved.
            for (jid in 1..2) {
                val k = jid.toFloat()
                val sy = smoothstep01(uy)
                val m = distortion * a / k
                val rw = sin(t + 0.4f * k * sy) * m
                ux += cos(0.2f * t + 2.4f * k * sy) * rw
                uy += m * cos(2.0f * k * smoothstep01(ux) + t)
            }
            // 绕中心旋转，越靠外转角越大。
            val d = swirl * 3f * c
            val cs = cos(d); val sn = sin(d)
            val rx = (ux - 0.5f) * cs + (uy - 0.5f) * sn + 0.5f
            val ry = -(ux - 0.5f) * sn + (uy - 0.5f) * cs + 0.5f

            var newR = 0f; var newG = 0f; var newB = 0f; var sumW = 0f
            for (jid in 0 until paletteCount) {
                val ddx = rx - ajx[jid]; val ddy = ry - ajy[jid]
                val dist = sqrt(ddx * ddx + ddy * ddy)
                // 反距离加权：权重约为 1 / dist^3.5。
                val factor = 1f / (dist * dist * dist * sqrt(dist) + 1e-3f)
                newR += r[jid] * factor; newG += g[jid] * factor; newB += b[jid] * factor; sumW += factor
            }

            // sumW is always positive because every weight is positive and at least one point
            // exists, so each channel is a true weighted average of palette values.
            field.r[invCol] = newR / sumW; field.g[invCol] = newG / sumW; field.b[invCol] = newB / sumW
            invCol++
        }
    }
}

private fun finalizeMesh(field: MeshField, passes: Int = 2) {
    val w = field.cols; val h = field.rows
    if (passes >= 2) {
        // Two passes move back and forth through tmp so each channel ends up in its own array,
        // which approximates a 5 x 5 tent blur.
        box3(field.r, field.tmp, w, h); box3(field.tmp, field.r, w, h)
        box3(field.g, field.tmp, w, h); box3(field.tmp, field.g, w, h)
        box3(field.b, field.tmp, w, h); box3(field.tmp, field.b, w, h)
    } else {
        // The single pass also writes to tmp and then copies back, because box3 cannot blur an
        // array into itself.
        box3(field.r, field.tmp, w, h); field.tmp.copyInto(field.r)
        box3(field.g, field.tmp, w, h); field.tmp.copyInto(field.g)
        box3(field.b, field.tmp, w, h); field.tmp.copyInto(field.b)
    }
    for (k in 0 until w * h) {
        val rr = field.r[k].coerceIn(0f, 1f); val gg = field.g[k].coerceIn(0f, 1f); val bb = field.b[k].coerceIn(0f, 1f)
        // Channels are clamped first, so the truncated bytes stay in 0..255; for example 0.5
        // becomes 127, and alpha is always fully opaque.
        field.px[k] = (0xFF shl 24) or ((rr * 255f).toInt() shl 16) or ((gg * 255f).toInt() shl 8) or (bb * 255f).toInt()
    }
}

private fun box3(src: FloatArray, dst: FloatArray, w: Int, h: Int) {
    for (j in 0 until h) {
        // Border rows and columns reuse the edge cell in place of the missing neighbour, so edges
        // are averaged with copies of themselves rather than with black.
        val jj0 = if (j > 0) j - 1 else 0; val jj2 = if (j < h - 1) j + 1 else h - 1
        val rowImg = j * w; val rowUp = jj0 * w; val rowDn = jj2 * w
        for (i in 0 until w) {
            val ii0 = if (i > 0) i - 1 else 0; val ii2 = if (i < w - 1) i + 1 else w - 1
            dst[rowImg + i] = (src[rowUp + ii0] + src[rowUp + i] + src[rowUp + ii2] +
                src[rowImg + ii0] + src[rowImg + i] + src[rowImg + ii2] +
                src[rowDn + ii0] + src[rowDn + i] + src[rowDn + ii2]) / 9f
        }
    }
}

/**
 * Fractional part that is never negative: fract(-0.25) = 0.75.
 */
private fun fract(x: Float): Float = x - floor(x)

/**
 * 流动样式（motion 1–7）：用色板前四种颜色（不足四种时循环取）按每格的两路权重混色。
 */
private fun computeFlow(field: MeshField, chans: FloatArray, paletteCount: Int, uTime: Float, motion: Int) {
    val w = field.cols; val h = field.rows; var invCol = 0
    val r0 = chans[0]; val g0 = chans[1]; val b0 = chans[2]
    // The index is (n % paletteCount) * 3, so with two colours slots 1 and 3 read colour 1 and
    // slot 2 wraps to colour 0.
    val j1 = 1 % paletteCount * 3; val j2 = 2 % paletteCount * 3; val j3 = 3 % paletteCount * 3
    val r1 = chans[j1]; val g1 = chans[j1 + 1]; val b1 = chans[j1 + 2]
    val r2 = chans[j2]; val g2 = chans[j2 + 1]; val b2 = chans[j2 + 2]
    val r3 = chans[j3]; val g3 = chans[j3 + 1]; val b3 = chans[j3 + 2]
    for (j in 0 until h) {
        val y = (j + 0.5f) / h
        for (i in 0 until w) {
            val x = (i + 0.5f) / w
            // Squared distance from the centre; only the spiral and pulse modes use it.
            val dx = x - 0.5f; val dy = y - 0.5f; val r2dev = dx * dx + dy * dy
            val cr: Float; val cg: Float; val cb: Float
            when (motion) {
                1 -> {
                    // 极光：沿 y 的横向光带。
                    val ty = TWOPI * y
                    val lum = sin(3.4f * ty + 0.55f * uTime + sin(x * 3.2f + 0.3f * uTime) * 1.4f) * 0.5f + 0.5f
                    val lum2 = sin(ty * 7.0f - 0.4f * uTime + x * 2.6f) * 0.5f + 0.5f
                    // These four weights are a bilinear blend of two values in 0..1 and always add
                    // up to 1, so the result stays within the palette's range; the same layout is
                    // repeated in modes 2, 3, 4 and 7.
                    val wl = (1f - lum) * (1f - lum2); val wa = (1f - lum2) * lum; val wl2 = lum * lum2; val wr = (1f - lum) * lum2
                    cr = r0 * wl + r1 * wa + r2 * wl2 + r3 * wr
                    cg = g0 * wl + g1 * wa + g2 * wl2 + g3 * wr
                    cb = wl * b0 + wa * b1 + wl2 * b2 + wr * b3
                }
                2 -> {
                    // 柑橘：两组斜向条纹交叉。
                    val sss = sin((x * 3.2f + 2.0f * y) * TWOPI - 0.9f * uTime) * 0.5f + 0.5f
                    val wff = sin((3.4f * y - x * 1.6f) * TWOPI - 0.55f * uTime) * 0.5f + 0.5f
                    val wl = (1f - sss) * (1f - wff); val wa = (1f - wff) * sss; val wl2 = sss * wff; val wr = (1f - sss) * wff
                    cr = r0 * wl + r1 * wa + r2 * wl2 + r3 * wr
                    cg = g0 * wl + g1 * wa + g2 * wl2 + g3 * wr
                    cb = wl * b0 + wa * b1 + wl2 * b2 + wr * b3
                }
                3 -> {
                    // 波浪：y 随 x 起伏后的横向条纹。
                    val fwv = (sin(x * TWOPI * 1.5f + 0.8f * uTime) * 0.13f + y) * TWOPI
                    val f = sin(4.2f * fwv - 1.1f * uTime) * 0.5f + 0.5f
                    val fw2 = sin(fwv * 1.4f + uTime * 0.5f) * 0.5f + 0.5f
                    val wl = (1f - f) * (1f - fw2); val wa = (1f - fw2) * f; val wl2 = f * fw2; val wr = (1f - f) * fw2
                    cr = r0 * wl + r1 * wa + r2 * wl2 + r3 * wr
                    cg = g0 * wl + g1 * wa + g2 * wl2 + g3 * wr
                    cb = wl * b0 + wa * b1 + wl2 * b2 + wr * b3
                }
                4 -> {
                    // 漩涡：按极角和半径分区的螺旋。
                    val ang = atan2(dy, dx) / TWOPI + 0.5f
                    val rad = sqrt(r2dev) * 2.0f
                    // Both values are sawtooth functions of angle and radius, so the colour jumps
                    // at each wrap and this forms the spiral edges.
                    val xy = fract(2.0f * ang + 1.5f * rad - 0.22f * uTime)
                    val x2 = fract(ang * -3.0f + rad * 2.2f + 0.14f * uTime)
                    val wl = (1f - xy) * (1f - x2); val wa = (1f - x2) * xy; val wl2 = xy * x2; val wr = (1f - xy) * x2
                    cr = r0 * wl + r1 * wa + r2 * wl2 + r3 * wr
                    cg = g0 * wl + g1 * wa + g2 * wl2 + g3 * wr
                    cb = wl * b0 + wa * b1 + wl2 * b2 + wr * b3
                }
                5 -> {
                    // 轨道：四个光斑沿椭圆轨道转动，叠在暗化的第三色底上。
                    var sumR = 0f; var sumG = 0f; var sumB = 0f; var sumW = 0f
                    for (jid in 0 until 4) {
                        val k = jid.toFloat()
                        val ang = uTime * 0.5f + 1.5708f * k + k * 0.35f
                        val cx = cos(ang) * 0.34f + 0.5f
                        val cy = sin(ang) * 0.26f + 0.5f
                        val ppx = x - cx; val ppy = y - cy
                        // Influence falls off linearly to zero at distance 0.26 from a spot's
                        // centre; it is then squared and scaled by 1.6.
                        val near = (1f - sqrt(ppx * ppx + ppy * ppy) / 0.26f).coerceAtLeast(0f)
                        val cwl = near * near * 1.6f
                        val jj = jid % paletteCount * 3
                        sumR += chans[jj] * cwl; sumG += chans[jj + 1] * cwl; sumB += chans[jj + 2] * cwl; sumW += cwl
                    }
                    // Cells that no spot reaches show the third colour at 55 % brightness.
                    if (sumW < 0.0001f) { cr = r2 * 0.55f; cg = g2 * 0.55f; cb = 0.55f * b2 }
                    else {
                        // Spot strength, capped at 1, mixes from a background of the third colour
                        // at 35 % toward the weighted spot colour; a weight of 0.5 gives 0.55 of
                        // the spot colour.
                        val bg = (sumW * 1.1f).coerceAtMost(1f)
                        val bgr = r2 * 0.35f; val bgg = g2 * 0.35f; val bgb = 0.35f * b2
                        cr = bgr + (sumR / sumW - bgr) * bg
                        cg = bgg + (sumG / sumW - bgg) * bg
                        cb = bgb + (sumB / sumW - bgb) * bg
                    }
                }
                6 -> {
                    // 脉冲：从中心向外扩散的环。
                    val rLum = sqrt(r2dev) * 2f
                    // A triangle wave that is 1 where the fractional phase is 0.5 and 0 at a wrap,
                    // making rings that move outward as time grows.
                    val ring = (1f - abs(fract(2.6f * rLum - 0.3f * uTime) * 2f - 1f)).coerceIn(0f, 1f)
                    val ff = (0.75f * ring + (sin(5.4f * rLum - 0.7f * uTime) * 0.5f + 0.5f) * 0.25f) *
                        (1f - rLum * 0.28f).coerceIn(0f, 1f)
                    val burstR = ring * 0.4f
                    val keep = 1f - burstR
                    // Up to 40 % of the third colour is added on each ring, and the blend of the
                    // first two colours fills the rest.
                    cr = (r0 + (r1 - r0) * ff) * keep + r2 * burstR
                    cg = ((g1 - g0) * ff + g0) * keep + g2 * burstR
                    cb = ((b1 - b0) * ff + b0) * keep + burstR * b2
                }
                else -> {
                    // 烟雾：坐标先扰动，再叠加多路正弦。
                    val fgX = x + sin(3.4f * y + uTime * 0.3f) * 0.18f
                    val fgY = cos(2.9f * x - 0.24f * uTime) * 0.18f + y
                    // The three terms can go past 0..1, so the sum is clamped before it is used as
                    // a blend weight.
                    val fphas = (sin(7.2f * fgX + 0.45f * uTime) * 0.34f + 0.5f + cos(6.1f * fgY - 0.38f * uTime) * 0.3f +
                        sin((fgX + fgY) * 4.6f + 0.7f * uTime) * 0.22f).coerceIn(0f, 1f)
                    val tils = sin((2.2f * fgX + 3.0f * fgY) * TWOPI * 0.8f + uTime * 0.5f) * 0.5f + 0.5f
                    val wl = (1f - fphas) * (1f - tils); val wa = (1f - tils) * fphas; val wl2 = fphas * tils; val wr = (1f - fphas) * tils
                    cr = r0 * wl + r1 * wa + r2 * wl2 + r3 * wr
                    cg = g0 * wl + g1 * wa + g2 * wl2 + g3 * wr
                    cb = wl * b0 + wa * b1 + wl2 * b2 + wr * b3
                }
            }
            // Cells are written in row order to match the width-strided layout that setPixels
            // reads.
            field.r[invCol] = cr; field.g[invCol] = cg; field.b[invCol] = cb; invCol++
        }
    }
}
