package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.motion.MvHaptics
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.NavMorph

// ── 全屏播放器展开/收起（与 mini-player 形变） ──
// 打开时挂载播放器并把 playerProg 动画到 1（若从 0 起步先等两帧）；关闭时 animateTo(0)
// 收起，等动画落定再卸载。
private fun openPlayer(
    scope: CoroutineScope,
    playerMounted: MutableState<Boolean>,
    playerClosing: MutableState<Boolean>,
    playerProg: Animatable<Float, AnimationVector1D>,
) {
    playerMounted.value = true
    playerClosing.value = false
    scope.launch {
        // A player mounted from zero waits two frames before animating, so the newly mounted
        // player can compose first.
        if (playerProg.value <= 0f) repeat(2) { withFrameNanos { } }
        playerProg.animateTo(1f, spring(stiffness = 200f, visibilityThreshold = 1e-3f))
    }
}

internal fun closePlayer(
    scope: CoroutineScope,
    playerProg: Animatable<Float, AnimationVector1D>,
    playerClosing: MutableState<Boolean>,
    playerMounted: MutableState<Boolean>,
) {
    scope.launch {
        playerClosing.value = true
        // 与打开同款不过冲弹簧，仅刚度略高。
        playerProg.animateTo(0f, spring(stiffness = 230f, visibilityThreshold = 1e-3f))
        // One more frame at 0 is drawn before unmounting.
        withFrameNanos { }
        // Reached only if the close runs to the end. A later animateTo or snapTo on playerProg
        // cancels this one, so reopening mid-close keeps the player mounted.
        playerMounted.value = false
        playerClosing.value = false
    }
}

// mini-player 竖向拖动展开：拖动时驱动 playerProg，
// 松手按位移+速度定 展开(1) / 收(0)。
private fun miniSwipe(
    modifier: Modifier,
    openDistPx: Float,
    density: Float,
    scope: CoroutineScope,
    playerMounted: MutableState<Boolean>,
    playerClosing: MutableState<Boolean>,
    playerProg: Animatable<Float, AnimationVector1D>,
): Modifier = modifier.pointerInput(Unit) {
    // dist is the upward travel, held in 0..openDistPx. vel is px/s from the last step, negative
    // upward.
    var dist = 0f
    var vel = 0f
    var lastT = 0L
    // On release, with openDistPx 1000 a dist of 350 gives p 0.35 and opens. An upward fling
    // faster than 900×density px/s also opens once p passes 0.04.
    detectVerticalDragGestures(
        onDragStart = {
            dist = 0f
            vel = 0f
            lastT = System.currentTimeMillis()
        },
        onDragEnd = {
            val p = dist / openDistPx
            // 位移阈值主导；快甩（vel 很大）且已动过一点也开。
            val opened = p > 0.30f || (vel < -900f * density && p > 0.04f)
            if (opened) openPlayer(scope, playerMounted, playerClosing, playerProg)
            else closePlayer(scope, playerProg, playerClosing, playerMounted)
        },
        onDragCancel = {
            // 手势被取消：若已挂载则收起。
            if (playerMounted.value) closePlayer(scope, playerProg, playerClosing, playerMounted)
        },
        onVerticalDrag = { change, dy ->
            change.consume()
            val now = System.currentTimeMillis()
            val dt = now - lastT
            if (dt > 0) { vel = dy * 1000f / dt; lastT = now }
            dist = (dist - dy).coerceIn(0f, openDistPx) // 上滑 dy<0 → 展开（进度变大）
            if (dist > 0f) {
                playerMounted.value = true
                // Each drag step snaps progress and cancels any running open or close animation.
                scope.launch { playerProg.snapTo(dist / openDistPx) }
            }
        },
    )
}

// ── 动画 morph 的入口（entry-id 版） ──
// 导航后把点击矩形 attach 到新进入的 entry；morphPop 返回时把 entry id 记为 exitEntry。
// ── 导航助手 ──
// 主导航点 tab：popUpTo（saveState/restoreState）恢复该 tab 自身的状态。
// skipMorph 为 true 时不取 origin，不播放 morph。
internal fun goTab(skipMorph: Boolean, navController: NavHostController, route: String) {
    MvHaptics.tap() // tab 切换的触感反馈
    val ot = if (NavMorph.enabled && !skipMorph) NavMorph.origin else null
    // The origin is used up once, even when skipped.
    NavMorph.origin = null
    NavMorph.exitEntry = null // null=标准 pop 退出（tab 切走）；非空才走 morph 退出
    navController.navigate(route) {
        // Saves the tab being left. restoreState brings back the target tab's saved state, and
        // launchSingleTop avoids a second copy.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
    // 把卡片矩形 attach 到新进入的 entry。
    navController.currentBackStackEntry?.id?.let { if (ot != null) NavMorph.attach(it, ot) }
}

// 普通 morph 导航：取走 origin 后导航，再把矩形 attach 到新进入的 entry。
private fun morphNavigate(navController: NavHostController, route: String) {
    val ot = if (NavMorph.enabled) NavMorph.origin else null
    NavMorph.origin = null
    NavMorph.exitEntry = null
    navController.navigate(route)
    navController.currentBackStackEntry?.id?.let { if (ot != null) NavMorph.attach(it, ot) }
}

// 动画返回：若该 entry 有 morph 矩形，把其 id 记为 exitEntry 再 popBackStack；
// 延迟后若 exitEntry 仍是它则置空。
private fun morphPop(
    navController: NavHostController,
    scope: CoroutineScope,
    entry: NavBackStackEntry,
) {
    val morphing = NavMorph.enabled && NavMorph.hasRect(entry.id)
    // Set before popBackStack so the exit transition sees it.
    if (morphing) NavMorph.exitEntry = entry.id
    MvShared.beginReverse() // 回退时播放反向转场
    navController.popBackStack()
    if (morphing) {
        scope.launch {
            kotlinx.coroutines.delay(430L) // 等待退出动画收完
            // Cleared only if no later pop has replaced it.
            if (NavMorph.exitEntry == entry.id) NavMorph.exitEntry = null
        }
    }
}
