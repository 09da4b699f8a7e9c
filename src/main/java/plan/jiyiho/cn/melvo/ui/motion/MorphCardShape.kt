/*
 * Builds a clip outline that keeps only the top band of a card, with the band height and corner
 * radius clamped to the card's size.
 */
package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * **变形卡的裁剪形状**:只露出卡片**上方**高度为 [bottom] 的圆角矩形,
 * 圆角不超过该矩形宽高较小者的一半。
 */
internal class MorphCardShape(
    private val bottom: Float,
    private val cornerPx: Float,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // Band height is held between 1 and the card height; for example, a bottom of 500 on a
        // 300-high card gives 300.
        val b = bottom.coerceIn(1f, size.height)
        // For example, width 200, band 40 and cornerPx 30 give a radius of 20.
        val r = cornerPx.coerceAtMost(minOf(size.width, b) / 2f)
        return Outline.Rounded(
            RoundRect(Rect(0f, 0f, size.width, b), CornerRadius(r)),
        )
    }
}
