/*
 * Waits 100 ms, then springs the front layer's progress to 1 with a bouncier, stiffer spring than
 * the back layer's.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** The front layer springs in after a short delay. */
suspend fun revealFrontIn(frontProgress: Animatable<Float, AnimationVector1D>) {
    // If both reveals start together, this wait puts the front layer 100 ms ahead of the back
    // layer's 200 ms wait.
    delay(100)
    frontProgress.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.76f, stiffness = 700f),
    )
}
