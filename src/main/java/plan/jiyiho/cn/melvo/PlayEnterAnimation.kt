package plan.jiyiho.cn.melvo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * Onboarding → Home transition: spring [enterProg] from 0 to 1, mark onboarding
 * done, then fade the overlay out over 320 ms.
 *
 * @param enterProg   Enter progress (0 → 1).
 * @param enterFade   Crossfade overlay (1 → 0).
 * @param activity    Supplies the application context for the store refresh.
 * @param enterRect   Enter rect state, cleared when the transition ends.
 */
internal suspend fun playEnterAnimation(
    enterProg: Animatable<Float, AnimationVector1D>,
    enterFade: Animatable<Float, AnimationVector1D>,
    activity: MainActivity,
    enterRect: MutableState<Rect?>,
) {
    // Both values are snapped first, so a rerun always starts from zero progress under a fully
    // opaque overlay, wherever an earlier run stopped.
    enterProg.snapTo(0f)
    enterFade.snapTo(1f)
    enterProg.animateTo(
        1f,
        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 200f, visibilityThreshold = 0.001f)
    )

    // Reached only after the spring settles; if the coroutine is cancelled mid-animation,
    // onboarding is not marked done.
    MelvoStore.setOnboarded()
    // A refresh starts only when the store has not loaded yet.
    if (!MelvoStore.state.value.loaded) {
        MelvoStore.refreshAsync(activity.applicationContext)
    }

    enterFade.animateTo(0f, tween(durationMillis = 320, easing = MvMotion.exit))
    // Cleared last, after the overlay reaches 0; cancellation during the fade leaves the rect set.
    enterRect.value = null
}
