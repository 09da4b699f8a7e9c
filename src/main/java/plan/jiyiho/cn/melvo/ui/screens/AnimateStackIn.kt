/*
 * Suspends while the logo stack's progress springs to 1; animateStackOut reverses this with an
 * identical spring.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** The logo stack springs in. */
suspend fun animateStackIn(stackProgress: Animatable<Float, AnimationVector1D>) {
    // A damping of 0.69 gives a visible overshoot above 1 before the value settles.
    stackProgress.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.69f, stiffness = 492f),
    )
}
