/*
 * Animates a caller-owned float toward 1 to fade a sheet away.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

// 收起时把 sheetOut 用退出缓动在 160ms 内推到 1。
private suspend fun fadeSheetOut(sheetOut: Animatable<Float, AnimationVector1D>) {
    // Suspends the caller until the value reaches 1; another animation on this Animatable cancels
    // it.
    sheetOut.animateTo(1f, tween(160, 0, MvMotion.exit))
}
