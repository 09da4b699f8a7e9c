/*
 * Draw block that shows a lyric line from the left up to progress p and fades the last 12dp to
 * transparent with a DstIn gradient mask.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.LrcLine

internal class LyricClearBrush(private val line: LrcLine, private val wordFrac: MutableFloatState, private val lineFrac: MutableFloatState, private val clearT: State<Float>) : (ContentDrawScope) -> Unit {
    override fun invoke(drawScope: ContentDrawScope) {
        val base = if (line.words != null) wordFrac.floatValue else lineFrac.floatValue
        // clearT pushes progress toward 1: base 0.4 with clearT 0.5 gives p 0.7.
        val p = base + (1f - base) * clearT.value
        // When p is near zero, the line's content is not drawn at all.
        if (p <= 0.001f || drawScope.size.width <= 0f) return
        drawScope.drawContent()
        // When progress is near full, the content is drawn with no mask.
        if (p >= 0.999f) return
        val w = drawScope.size.width
        // For example, w 300px, 12dp as 36px and p 0.5 give edge 0.38, so the fade runs from 0.38
        // to 0.5.
        val edge = (p * w - with(drawScope) { 12.dp.toPx() }) / w
        val a = edge.coerceIn(0f, 1f)
        val b = (p * w / w).coerceIn(a, 1f)

        // a 之前保持不透明，a 到 b 渐变为透明，b 之后保持透明。
        val stops = mutableListOf<Pair<Float, Color>>()
        stops.add(0f to Color.White)
        if (a > 0f) stops.add(a to Color.White)
        if (b > a) stops.add(b to Color.Transparent)
        stops.add(1f to Color.Transparent)
        drawScope.drawRect(brush = Brush.horizontalGradient(*stops.toTypedArray()), blendMode = BlendMode.DstIn)
    }

}
