package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/** 缓动曲线 */
object MvMotion {
    val enter = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
    val standard = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    /**
     * Both y control points are zero, so this starts slowly and ends at full speed, unlike enter
     * and standard, which start fast.
     */
    val exit = CubicBezierEasing(0.7f, 0f, 0.84f, 0f)
    val drawer = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)
    val focus = CubicBezierEasing(0.25f, 0f, 0.2f, 1f)

    /** 高阻尼、无回弹的弹簧 */
    fun <T> calm(stiffness: Float): SpringSpec<T> =
        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = stiffness)
}
