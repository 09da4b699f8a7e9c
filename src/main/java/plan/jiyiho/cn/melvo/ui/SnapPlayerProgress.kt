package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref

/**
 * Snaps the player-open progress to the swiped distance as a fraction of the open distance.
 */
suspend fun snapPlayerProgress(
    playerProg: Animatable<Float, AnimationVector1D>,
    acc: Ref.FloatRef,
    openDistPx: Float
) {
    // For example, 150 px swiped over a 300 px open distance snaps to 0.5. The value is not
    // clamped to the 0..1 range.
    playerProg.snapTo(acc.element / openDistPx)
}
