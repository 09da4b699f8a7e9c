/*
 * Plays a three-stage scale pop on the shared Animatable: a quick shrink, an overshoot, then a
 * settle back to 1.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/** 心跳弹动画（70ms→90ms→spring 稳定）。 */
internal suspend fun animateHeartPop(heartScale: Animatable<Float, AnimationVector1D>) {
    heartScale.animateTo(0.8f, tween(70))
    heartScale.animateTo(1.15f, tween(90, easing = MvMotion.enter))
    // Each animateTo suspends until it finishes, so the stages run in order; damping ratio 1
    // settles without bouncing.
    heartScale.animateTo(1f, spring(dampingRatio = 1f, stiffness = 700f))
}
