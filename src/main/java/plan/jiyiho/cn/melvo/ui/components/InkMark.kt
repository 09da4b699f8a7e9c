package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

/**
 * 品牌标记（占位图形）：[size] 的方框中央一块墨色圆角方形，边长 [glyphSize]；
 * [inked] 0..1 为落墨进度（自下而上填满），[alpha] 整体透明度。
 */
@Composable
fun InkMark(size: Dp, modifier: Modifier = Modifier, glyphSize: Dp = size, alpha: Float = 1f, inked: Float = 1f) {
    val ink = LocalMelvoPalette.current.onSurface
    Canvas(modifier.size(size)) {
        val g = glyphSize.toPx()
        val left = (this.size.width - g) / 2f
        val top = (this.size.height - g) / 2f
        val h = g * inked.coerceIn(0f, 1f)
        drawRoundRect(ink, Offset(left, top + g - h), Size(g, h), CornerRadius(g * 0.22f), alpha = alpha.coerceIn(0f, 1f))
    }
}
