package plan.jiyiho.cn.melvo

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.SplashFlight
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * Splash → main UI:
 *
 * 1. Wait for [MelvoStore.state].loaded (bounded by 1200 ms), then two frames.
 * 2. If loaded, wait up to 150 ms for both [SplashFlight] rects.
 * 3. Flying only when loaded and both rects are present; stored in [flying].
 * 4. Snap: animate [prog] to 1 in 200 ms with exit easing.
 * 5. Flying: set [SplashFlight.active], animate [prog] to 1 in 400 ms with
 *    standard easing.
 * 6. After animation completes: flip splash=false, then clear
 *    [SplashFlight.active].
 */
internal suspend fun runSplashSequence(
    prog: Animatable<Float, AnimationVector1D>,
    flying: MutableState<Boolean>,
    splash: MutableState<Boolean>,
) {
    // Wait for store load (or timeout).
    withTimeoutOrNull(1200L) {
        MelvoStore.state.first { it.loaded }
    }
    // Read again after the wait, because the 1200 ms timeout can expire with the flag still false.
    val wasLoaded = MelvoStore.state.value.loaded
    // Wait two frames.
    withFrameNanos { /* first frame */ }
    withFrameNanos { /* second frame */ }
    // Give the rects up to 150 ms to appear; if they don't, the snap path is taken.
    if (wasLoaded) {
        // Skipped when not loaded, so the worst case before animating is 1200 ms, two frames and
        // then 150 ms more only if loaded.
        withTimeoutOrNull(150L) {
            snapshotFlow { SplashFlight.from.value != null && SplashFlight.to.value != null }
                .first { it }
        }
    }
    // Both rects are checked again because the 150 ms wait may have timed out.
    val didLoad = wasLoaded &&
        SplashFlight.from.value != null &&
        SplashFlight.to.value != null
    flying.value = didLoad
    if (!didLoad) {
        prog.animateTo(1f, tween(200, easing = MvMotion.exit))
    } else {
        SplashFlight.active.value = true
        prog.animateTo(1f, tween(400, easing = MvMotion.standard))
    }
    // Splash is turned off before active is cleared, so active stays true until the splash is
    // gone.
    splash.value = false
    SplashFlight.active.value = false
}
