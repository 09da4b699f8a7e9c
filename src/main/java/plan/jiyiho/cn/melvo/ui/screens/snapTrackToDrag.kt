/*
 * Moves the track at once, without animation, to page idx's offset shifted by the current drag
 * distance.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

suspend fun snapTrackToDrag(track: Animatable<Float, AnimationVector1D>, screenW: Float, idx: MutableIntState, dragDx: MutableFloatState) {
    // For example, idx 1, screenW 400 and dragDx 50 give -350.
    track.snapTo(-idx.intValue * screenW + dragDx.floatValue)
}
