/*
 * Suspends until the front layer's progress settles at 0, using the same spring that revealFrontIn
 * uses.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** The front layer springs back out. */
suspend fun animateFrontOut(frontProgress: Animatable<Float, AnimationVector1D>) {
    // A damping of 0.76 lets the value dip slightly past 0 before it settles.
    frontProgress.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.76f, stiffness = 700f),
    )
}
