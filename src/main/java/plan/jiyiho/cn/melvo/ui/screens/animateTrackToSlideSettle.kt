/*
 * Eases the track to the resting offset of page idx over 380 ms, with the same target and timing
 * as animateTrackToSlide.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState

suspend fun animateTrackToSlideSettle(track: Animatable<Float, AnimationVector1D>, screenW: Float, idx: MutableIntState) {
    // At idx 0 the target is 0 whatever screenW is.
    track.animateTo(-idx.intValue * screenW, tween(380, easing = EaseOut))
}
