package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.tween
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Suspends for the 400 ms fade; if another animation on exit interrupts it, removal is skipped.
 */
suspend fun fadeOutAndRemoveWord(s: WordSlot, slots: SnapshotStateMap<String, WordSlot>) {
    s.exit.animateTo(0f, tween(400, easing = EaseOut))
    // Only drop the slot if it is still the one mapped and has not been brought back in meanwhile
    if (slots[s.ch] === s && s.exit.value < 0.5f) slots.remove(s.ch)
}
