package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope

// Renders the layer into an offscreen buffer before compositing.
private object LyricCompositingLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Drawing into one buffer lets alpha and blending apply to the content as a whole.
        graphicsLayer.compositingStrategy = CompositingStrategy.Offscreen
    }
}
