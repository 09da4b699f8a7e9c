/*
 * Animates a dialog's progress down to 0 over 180 ms with the exit easing, then marks the dialog
 * unmounted.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import plan.jiyiho.cn.melvo.ui.theme.MvMotion

internal suspend fun hideDialog(
    prog: Animatable<Float, AnimationVector1D>,
    mounted: MutableState<Boolean>,
) {
    // If another animation interrupts this one, the call ends with cancellation and the dialog
    // stays mounted.
    prog.animateTo(0f, tween(180, easing = MvMotion.exit))
    // Unmount the dialog once the exit animation has finished
    mounted.value = false
}
