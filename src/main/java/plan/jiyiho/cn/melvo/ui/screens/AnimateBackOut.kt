/*
 * Suspends until the back layer's progress settles at 0, using the same spring that revealBackIn
 * uses to bring it in.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** The back layer springs back out. */
suspend fun animateBackOut(backProgress: Animatable<Float, AnimationVector1D>) {
    // Starting a new animateTo cancels any animation already running on backProgress and keeps its
    // current velocity.
    backProgress.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.93f, stiffness = 429f),
    )
}
