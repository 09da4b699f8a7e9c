/*
 * Springs a word slot's x to target with damping 0.62 and stiffness 400.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.spring

suspend fun animateWordX(existing: WordSlot, target: Float) {
    existing.x.animateTo(target, spring(0.62f, 400f))
}
