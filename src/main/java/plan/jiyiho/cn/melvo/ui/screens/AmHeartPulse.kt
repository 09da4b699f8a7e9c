package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/** Heart double-pulse (scale → .8 → 1.15 → 1). */
private suspend fun amHeartPulse(scale: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends until it finishes, so the three steps run strictly in order.
    scale.animateTo(0.8f, tween(70))
    scale.animateTo(1.15f, tween(90, easing = MvMotion.enter))
    // Damping ratio 1 with stiffness 700 settles back to 1 without overshooting again.
    scale.animateTo(1f, spring(1f, 700f))
}
