package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.motion.NavMorph
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/** 底栏 / 迷你条占位 dp：防页面内容被浮动底栏与迷你播放条挤占。 */
private val BottomPad = 150.dp
private val MiniPad = 108.dp

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabEnter(
    isSearch: Boolean
): EnterTransition = if (isSearch) {
    // Search switches only fade, without sliding.
    fadeIn(tween(240, easing = MvMotion.enter))
} else {
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        tween(240, easing = MvMotion.standard)
    ) + fadeIn(tween(240, easing = MvMotion.enter))
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabExit(
    isSearch: Boolean
): ExitTransition = if (isSearch) {
    fadeOut(tween(180, easing = MvMotion.exit))
} else {
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        tween(180, easing = MvMotion.standard)
    ) + fadeOut(tween(180, easing = MvMotion.exit))
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabPopEnter(
    isSearch: Boolean
): EnterTransition = if (isSearch) {
    fadeIn(tween(240, easing = MvMotion.enter))
} else {
    // Pop slides toward the right, mirroring the left-sliding push.
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Right,
        tween(240, easing = MvMotion.standard)
    ) + fadeIn(tween(240, easing = MvMotion.enter))
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabPopExit(
    isSearch: Boolean
): ExitTransition = if (isSearch) {
    fadeOut(tween(180, easing = MvMotion.exit))
} else {
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Right,
        tween(180, easing = MvMotion.standard)
    ) + fadeOut(tween(180, easing = MvMotion.exit))
}

// 顶层二级 host 的过渡：push = 左进左出；pop = 右出。
private fun AnimatedContentTransitionScope<NavBackStackEntry>.hostPushEnter(): EnterTransition =
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        tween(240, easing = MvMotion.standard)
    ) + fadeIn(tween(240, easing = MvMotion.enter))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultPushExit(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        tween(180, easing = MvMotion.standard)
    ) + fadeOut(tween(180, easing = MvMotion.exit))

private fun AnimatedContentTransitionScope<NavBackStackEntry>.hostPopExit(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Right,
        tween(180, easing = MvMotion.standard)
    ) + fadeOut(tween(180, easing = MvMotion.exit))

// 设置页入场：左进 + 淡入。
private fun AnimatedContentTransitionScope<NavBackStackEntry>.setEnter(): EnterTransition =
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        tween(280, easing = MvMotion.enter)
    ) + fadeIn(tween(280, easing = MvMotion.enter))

// 设置页返回时退出：右出 + 淡出。
private fun AnimatedContentTransitionScope<NavBackStackEntry>.setPopExit(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Right,
        tween(280, easing = MvMotion.enter)
    ) + fadeOut(tween(280, easing = MvMotion.exit))

// 仪式感转场：进入详情时新页从封面所在处"展开"，退出详情时原页向封面所在处"塌缩"，
// 做弹性缩放；起点取自 NavMorph 记录的封面 rect，拿不到时用 fallback。
private const val MORPH_DAMPING = 0.86f   // 微弹
private const val MORPH_STIFFNESS = 340f

private fun AnimatedContentTransitionScope<NavBackStackEntry>.mvMorphEnter(
    fallback: EnterTransition
): EnterTransition {
    // When morphing is disabled, a plain fade is used, not the caller's fallback.
    if (!NavMorph.enabled) return fadeIn(tween(240, easing = MvMotion.enter))
    // Enter looks up the rect by the incoming entry's id; exit looks it up by the outgoing entry's
    // id.
    val rect = NavMorph.rectFor(targetState.id) ?: return fallback
    val size = NavMorph.containerSize
    // A zero-sized container would divide by zero below, so the fallback is used until a real size
    // is known.
    if (size.width <= 0 || size.height <= 0) return fallback
    // Worked example: a 270×270 cover in a 1080×2400 container gives max(0.25, 0.1125) = 0.25. The
    // clamp keeps a tiny or near-full-screen cover from starting at a dot or barely scaling.
    val scale = maxOf(rect.width / size.width, rect.height / size.height).coerceIn(0.12f, 0.85f)
    // The pivot is the cover centre as a fraction of the container, clamped to 0..1 so a cover
    // partly off-screen still gives a valid origin.
    val origin = TransformOrigin(
        ((rect.left + rect.right) / 2f / size.width).coerceIn(0f, 1f),
        ((rect.top + rect.bottom) / 2f / size.height).coerceIn(0f, 1f)
    )
    return scaleIn(
        spring(dampingRatio = MORPH_DAMPING, stiffness = MORPH_STIFFNESS),
        initialScale = scale,
        transformOrigin = origin
    ) + fadeIn(tween(180, easing = MvMotion.enter))
}

private fun AnimatedContentTransitionScope<NavBackStackEntry>.mvMorphExit(
    fallback: ExitTransition
): ExitTransition {
    if (!NavMorph.enabled) return fadeOut(tween(180, easing = MvMotion.exit))
    val rect = NavMorph.rectFor(initialState.id) ?: return fallback
    val size = NavMorph.containerSize
    if (size.width <= 0 || size.height <= 0) return fallback
    // This uses the same scale and origin rule as the enter transition, so the page collapses back
    // onto the cover it grew from.
    val scale = maxOf(rect.width / size.width, rect.height / size.height).coerceIn(0.12f, 0.85f)
    val origin = TransformOrigin(
        ((rect.left + rect.right) / 2f / size.width).coerceIn(0f, 1f),
        ((rect.top + rect.bottom) / 2f / size.height).coerceIn(0f, 1f)
    )
    // The 140 ms fade is shorter than the spring, so the page is gone before the spring settles.
    return scaleOut(
        spring(dampingRatio = MORPH_DAMPING, stiffness = MORPH_STIFFNESS),
        targetScale = scale,
        transformOrigin = origin
    ) + fadeOut(tween(140, easing = MvMotion.exit))
}

// 触发播放：从给定列表的 index 处开始，并带上来源。
internal fun playSongs(ids: List<String>, index: Int, source: String) {
    PlayerController.playFrom(ids, index, source)
}
