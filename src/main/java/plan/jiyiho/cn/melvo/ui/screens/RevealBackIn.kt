/*
 * Waits 200 ms, then springs the back layer's progress to 1, so it lands last when both reveals
 * start together.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.delay

/** The back layer springs in last. */
suspend fun revealBackIn(backProgress: Animatable<Float, AnimationVector1D>) {
    // If the coroutine is cancelled during this wait, the animation never starts and backProgress
    // keeps its current value.
    delay(200)
    backProgress.animateTo(
        targetValue = 1f,
        animationSpec = spring(dampingRatio = 0.93f, stiffness = 429f),
    )
}
