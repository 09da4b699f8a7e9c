/*
 * Masks a lyric line's highlight layer so only the sung share shows. Progress comes from wordFrac
 * or lineFrac, and clearT pushes it toward fully lit. litLayout, filled by LyricLayoutSetter,
 * picks the path: with no layout or one line, a single gradient is used; with several lines, each
 * line is masked on its own.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import plan.jiyiho.cn.melvo.data.LrcLine

// 已唱高亮层遮罩：只留下已唱部分。单行用 DstIn 横向渐变保留左段；多行逐行用 DstOut 盖掉未唱部分，边缘 12dp 渐隐
private class LyricKaraokeDrawer(
    private val karaoke: Boolean,
    private val line: LrcLine,
    private val wordFrac: MutableFloatState,
    private val lineFrac: MutableFloatState,
    private val litLayout: MutableState<TextLayoutResult?>,
    private val clearT: State<Float>,
) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) = scope.run {
        // Word-level progress is used only when karaoke is on and the line has word timing.
        val frac = if (karaoke && line.words != null) wordFrac.floatValue else lineFrac.floatValue
        // Blends linearly from frac to 1 as clearT goes from 0 to 1. For example, frac 0.4 and
        // clearT 0.5 give 0.7.
        val cleared = frac + (1f - frac) * clearT.value
        // 几乎未唱或尚无尺寸时不画高亮层
        if (cleared > 0.001f && size.width > 0f) {
            // The content must be drawn first, because the blend-mode rects below keep or erase
            // pixels that are already drawn.
            drawContent()
            // At 0.999 or above, no mask is applied and the whole layer stays lit.
            if (cleared < 0.999f) {
                val lay = litLayout.value
                val n = lay?.lineCount ?: 1
                if (lay == null || n <= 1) {
                    val w = size.width
                    val edge = cleared * w
                    // The fully kept part ends 12dp before the edge. For example, with w 300,
                    // cleared 0.5 and 12dp = 36px, edge is 150, feather is 0.38 and hi is 0.5.
                    val feather = ((edge - 12.dp.toPx()) / w).coerceIn(0f, 1f)
                    // hi is kept at or above feather so the stops stay in ascending order.
                    val hi = (edge / w).coerceIn(feather, 1f)
                    // Stops are added only when needed, which avoids duplicate positions when
                    // feather is 0 or hi equals feather.
                    val stops = buildList {
                        add(0f to Color.White)
                        if (feather > 0f) add(feather to Color.White)
                        if (hi > feather) add(hi to Color.Transparent)
                        add(1f to Color.Transparent)
                    }
                    drawRect(
                        brush = Brush.horizontalGradient(*stops.toTypedArray()),
                        size = Size(w, size.height),
                        blendMode = BlendMode.DstIn,
                    )
                } else {
                    // 按已唱比例换算到字下标，逐行盖掉未唱部分
                    val len = line.text.length
                    // Offsets in line.text are used as offsets into lay. For example, len 10 and
                    // cleared 0.46 give 4.6, which rounds to 5, so characters 0 to 4 count as
                    // sung.
                    val ci = (cleared * len).roundToInt().coerceIn(0, len)
                    val fade = 12.dp.toPx()
                    for (ln in 0 until n) {
                        val top = lay.getLineTop(ln)
                        val bot = lay.getLineBottom(ln)
                        val left = lay.getLineLeft(ln)
                        val right = lay.getLineRight(ln)
                        // Lines with no width or height are skipped.
                        if (right <= left || bot <= top) continue
                        if (ci >= lay.getLineEnd(ln)) continue // 整行已唱，不遮
                        val w = right - left
                        val h = bot - top
                        // None of this line's characters are sung yet.
                        if (ci <= lay.getLineStart(ln)) {
                            // 整行未唱：全部盖掉
                            drawRect(
                                color = Color.White,
                                topLeft = Offset(left, top),
                                size = Size(w, h),
                                blendMode = BlendMode.DstOut,
                            )
                        } else {
                            // 当前行：已唱字右边之前保留，其后 12dp 渐变到全盖
                            val gxPx = lay.getBoundingBox((ci - 1).coerceAtMost(len - 1)).right - left
                            // The gradient spans only this line's left to right, so stops are
                            // fractions of w. gxPx is the right edge of the last sung glyph, ci - 1.
                            // Here ci is greater than the line start, so len is at least 1.
                            val sFeather = (gxPx / w).coerceIn(0f, 1f)
                            // Past gxPx, the mask ramps from kept to erased over fade px. For
                            // example, w 200, gxPx 80 and fade 36 give sFeather 0.4 and sHi 0.58.
                            val sHi = ((gxPx + fade) / w).coerceIn(sFeather, 1f)
                            val stops = buildList {
                                add(0f to Color.Transparent)
                                add(sFeather to Color.Transparent)
                                if (sHi > sFeather) add(sHi to Color.White)
                                add(1f to Color.White)
                            }
                            // DstOut erases where the mask is opaque, so white hides the text and
                            // transparent keeps it.
                            drawRect(
                                brush = Brush.horizontalGradient(
                                    *stops.toTypedArray(),
                                    startX = left,
                                    endX = right,
                                ),
                                topLeft = Offset(left, top),
                                size = Size(w, h),
                                blendMode = BlendMode.DstOut,
                            )
                        }
                    }
                }
            }
        }
    }
}
