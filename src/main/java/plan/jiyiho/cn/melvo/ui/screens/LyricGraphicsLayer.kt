/*
 * Sets a lyric line's layer scale, alpha and X-axis tilt from the given states, pivoting the tilt
 * at the bottom edge for lines above and the top edge otherwise. Blur is added only when allowed
 * and above 0.5.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class LyricGraphicsLayer(private val above: Boolean, private val densityV: Float, private val canBlur: Boolean, private val sc: State<Float>, private val al: State<Float>, private val tl: State<Float>, private val bl: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = sc.value
        layer.scaleY = sc.value
        layer.alpha = al.value
        layer.rotationX = tl.value
        layer.transformOrigin = TransformOrigin(0.5f, if (above) 1f else 0f)
        layer.cameraDistance = densityV * 16f
        if (canBlur && bl.value > 0.5f) {
            // The blur value is divided by densityV, so bl 8 at densityV 2 gives a radius of 4 on
            // both axes.
            val s = bl.value / densityV
            layer.renderEffect = BlurEffect(s, s)
        }
    }

}
