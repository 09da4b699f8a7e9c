/*
 * Drives a dialog's progress animatable up to 1, fully shown, over 240 ms with the theme's enter
 * easing.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import plan.jiyiho.cn.melvo.ui.theme.MvMotion

internal suspend fun showDialogIn(prog: Animatable<Float, AnimationVector1D>) {
    prog.animateTo(1f, tween(240, easing = MvMotion.enter))
}
