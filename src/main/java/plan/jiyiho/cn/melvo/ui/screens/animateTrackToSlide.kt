/*
 * Animates the track offset to the page selected by idx, easing out over 380 ms.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState

suspend fun animateTrackToSlide(track: Animatable<Float, AnimationVector1D>, screenW: Float, idx: MutableIntState) {
    // The target is the negative page width times the index, so idx 2 with screenW 400 moves to
    // -800.
    track.animateTo(-idx.intValue * screenW, tween(380, easing = EaseOut))
}
