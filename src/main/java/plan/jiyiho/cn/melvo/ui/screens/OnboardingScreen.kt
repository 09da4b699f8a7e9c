package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.MelvoStore

private val EaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

private fun currentStep(state: MutableIntState): Int = state.intValue

private fun currentOffset(state: MutableFloatState): Float = state.floatValue


private fun isIntroSeen(state: MutableState<Boolean>): Boolean = state.value

private fun setIntroSeen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun isAllFolders(state: MutableState<Boolean>): Boolean = state.value

private fun setAllFolders(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun scanDirsState(state: MutableState<Set<String>>): Set<String> = state.value


private fun isLandingDone(state: MutableState<Boolean>): Boolean = state.value

private fun setLandingDone(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun itemsList(state: MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> =
    state.value


private fun anchorRect(state: MutableState<Rect?>): Rect? = state.value

private fun applyDirs(
    allFolders: MutableState<Boolean>,
    scanDirsState: MutableState<Set<String>>,
    all: Boolean,
    dirs: Set<String>,
) {
    allFolders.value = all
    scanDirsState.value = dirs
    // With all folders chosen the store gets an empty set while the screen state keeps dirs, so an
    // empty stored set stands for every folder.
    MelvoStore.setScanDirs(if (all) emptySet() else dirs)
}
private fun flyFrom(state: MutableState<Int?>): Int? = state.value

private fun flyTo(state: MutableState<Int?>): Int? = state.value


private fun isSlotLanded(state: MutableState<Boolean>): Boolean = state.value

private fun setSlotLanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun anchorHidden(state: MutableState<Int?>): Int? = state.value

private fun landHidden(state: MutableState<Int?>): Int? = state.value


private fun isP1Drawn(state: MutableState<Boolean>): Boolean = state.value

private fun setP1Drawn(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/** Start a flight from marker `idS` to `idT`; both ends stay hidden until it lands. */
private fun startFlight(
    ctx: AnchorCtx, shiftPx: Float,
    offset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    flyFrom: MutableState<Int?>, flyTo: MutableState<Int?>,
    anchorHidden: MutableState<Int?>, landHidden: MutableState<Int?>,
    landFrac: Animatable<Float, AnimationVector1D>,
    slotLanded: MutableState<Boolean>, p1Drawn: MutableState<Boolean>,
    idS: Int, idT: Int,
) {
    val s = ctx.local(idS); val t = ctx.local(idT)
    // If either marker has no measured rect there is no flight, but go still changes the step.
    if (s == null || t == null) return
    // The launch rect follows the marker's current on-screen spot: resting on step 2 with shiftPx
    // 100 the offset is -200, so dx is 0.
    val dx = idS * shiftPx + offset.value
    val launch = Rect(s.left + dx, s.top, s.right + dx, s.bottom)
    val land = Rect(t.left, t.top, t.right, t.bottom)
    flyFrom.value = idS; flyTo.value = idT; anchorHidden.value = idS; landHidden.value = idT   // hide both ends during flight
    scope.launch {
        // Reset to zero so each flight starts from its launch rect, even if an earlier one was cut
        // short.
        landFrac.snapTo(0f)
        landFrac.animateTo(1f, tween(380, easing = EaseOut))
        // Landing on step 1 is revealed almost at once; other ends stay hidden a further 240 ms.
        delay(if (idT == 1) 20L else 240L)
        flyFrom.value = null; flyTo.value = null; anchorHidden.value = null; landHidden.value = null
        if (idT == 1) slotLanded.value = true
        if (idT == 0) p1Drawn.value = true
    }
}

/** Move to step `raw` (clamped to 0..4): adjacent steps fly, others jump. */
private fun go(
    s: Int,
    scope: CoroutineScope,
    currentStep: MutableIntState,
    introSeen: MutableState<Boolean>,
    ctx: AnchorCtx, shiftPx: Float,
    offset: Animatable<Float, AnimationVector1D>,
    flyFrom: MutableState<Int?>, flyTo: MutableState<Int?>,
    anchorHidden: MutableState<Int?>, landHidden: MutableState<Int?>,
    landFrac: Animatable<Float, AnimationVector1D>,
    slotLanded: MutableState<Boolean>, p1Drawn: MutableState<Boolean>,
    raw: Int,
) {
    val t = raw.coerceIn(0, 4)
    // Step 2 can't move past itself until the intro has been seen.
    if (currentStep.intValue == 2 && !introSeen.value && t > 2) return
    // With s 0, step 3 is the furthest forward move.
    if (currentStep.intValue == 3 && s == 0 && t > 3) return
    // Returning early avoids starting a flight onto the step already shown.
    if (t == currentStep.intValue) return
    // The flight source must be read before currentStep changes below.
    if (abs(t - currentStep.intValue) == 1) startFlight(ctx, shiftPx, offset, scope, flyFrom, flyTo, anchorHidden, landHidden, landFrac, slotLanded, p1Drawn, currentStep.intValue, t)
    else { anchorHidden.value = null; landHidden.value = null; flyFrom.value = null; flyTo.value = null; if (t == 1) slotLanded.value = true; if (t == 0) p1Drawn.value = true } // jump: no fly
    currentStep.intValue = t
    // The row slides so step t sits at rest, e.g. t 3 with shiftPx 120 targets -360.
    scope.launch { offset.animateTo(-t * shiftPx, tween(380, easing = EaseOut)) }
}
