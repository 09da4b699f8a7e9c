/*
 * Fades a word slot in over 450 ms after waiting 45 ms per index.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

suspend fun staggerWordEnter(i: Int, s: WordSlot) {
    // Index 3 waits 135 ms, and index 0 starts at once.
    delay((i * 45).toLong())
    s.enter.animateTo(1f, tween(450, easing = EaseOut))
}
