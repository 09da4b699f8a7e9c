/*
 * Sets a graphics layer's alpha to the Float state's current value each time it runs.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

private class YtmLyricSheetAlphaLayer(private val al: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.alpha = al.value
    }
}
