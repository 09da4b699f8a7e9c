package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

// Blur is applied only when canBlur is set and the radius exceeds 0.4.
private class LeftLyricGraphicsLayer(
    private val canBlur: Boolean,
    private val alpha: State<Float>,
    private val scale: State<Float>,
    private val blur: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = alpha.value
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        // Scaling pivots on the left edge at mid-height, so lines grow rightward and stay
        // left-aligned.
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0.5f)
        // At 0.4 or below no BlurEffect is built; otherwise one radius serves both axes.
        if (canBlur && blur.value > 0.4f) {
            graphicsLayer.renderEffect = BlurEffect(blur.value, blur.value)
        }
    }
}
