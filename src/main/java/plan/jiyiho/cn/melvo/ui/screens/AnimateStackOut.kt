/*
 * Suspends while the logo stack's progress springs back to 0, the exact inverse of animateStackIn.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** The logo stack springs back out. */
suspend fun animateStackOut(stackProgress: Animatable<Float, AnimationVector1D>) {
    // Interrupts any stack animation still running and carries its velocity into this one.
    stackProgress.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.69f, stiffness = 492f),
    )
}
