/*
 * Stateless singleton used as a graphicsLayer block, so one instance serves every lyric line that
 * applies it.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * 离屏合成：保证逐词高亮的渐变（DstIn）只框定本行。
 */
internal object LyricCompositing : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.compositingStrategy = CompositingStrategy.Offscreen
    }

}
