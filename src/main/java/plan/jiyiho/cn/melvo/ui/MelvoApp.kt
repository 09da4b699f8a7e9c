/*
 * Builds the app's root Compose shell. It holds a NavHost of screen routes, each with its own
 * slide, fade or cover-morph transition, plus floating bottom chrome (tab dock, mini player and,
 * on the pad layout, a queue button), frosted edge strips and a single full-screen player overlay.
 * MelvoApp owns the shared state. playerProg (0 closed, 1 open) is driven by openPlayer,
 * closePlayer, miniSwipe and the route effects, and the bottom chrome, the bottom frost and the
 * NavHost scale all read it. The NavHost records its content into backdropLayer, which the dock,
 * mini player and EdgeFrost redraw blurred, shifted by hostOffset to their own window positions.
 * Navigation helpers take the pending NavMorph origin, navigate, then attach that rect to the new
 * back-stack entry so mvMorphEnter and mvMorphExit can find it by entry id.
 */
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
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.motion.MvHaptics
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import plan.jiyiho.cn.melvo.ui.screens.PlayerScreen
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.components.MvLensDock
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.adaptive.PadQueueAside
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvHapticsHost
import plan.jiyiho.cn.melvo.ui.motion.MvSharedFlightHost
import plan.jiyiho.cn.melvo.ui.motion.NavMorphPage
import plan.jiyiho.cn.melvo.ui.motion.PlayerMorphHost
import plan.jiyiho.cn.melvo.ui.screens.AboutScreen
import plan.jiyiho.cn.melvo.ui.screens.HomeScreen
import plan.jiyiho.cn.melvo.ui.screens.AppearanceScreen
import plan.jiyiho.cn.melvo.ui.screens.CustomScanScreen
import plan.jiyiho.cn.melvo.ui.screens.DetailScreen
import plan.jiyiho.cn.melvo.ui.screens.LibraryScreen
import plan.jiyiho.cn.melvo.ui.screens.LovedScreen
import plan.jiyiho.cn.melvo.ui.screens.MusicDataScreen
import plan.jiyiho.cn.melvo.ui.screens.PlaybackSoundScreen
import plan.jiyiho.cn.melvo.ui.screens.PlayerStyleScreen
import plan.jiyiho.cn.melvo.ui.screens.PlaylistDetailScreen
import plan.jiyiho.cn.melvo.ui.screens.PlaylistsScreen
import plan.jiyiho.cn.melvo.ui.screens.ProfileScreen
import plan.jiyiho.cn.melvo.ui.screens.ScanHelpScreen
import plan.jiyiho.cn.melvo.ui.screens.ScanScreen
import plan.jiyiho.cn.melvo.ui.screens.SearchScreen
import plan.jiyiho.cn.melvo.ui.screens.SoundScreen
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.max
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 底栏 / 迷你条占位 dp：防页面内容被浮动底栏与迷你播放条挤占。 */

private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabEnter(
    isSearch: Boolean
): EnterTransition = if (isSearch) {
    // isSearch only picks the style. True gives a plain 240 ms fade; false adds a slide so the
    // page comes in from the right edge. MelvoApp passes padShell here, so on the pad layout tab
    // changes only fade.
    fadeIn(tween(240, easing = MvMotion.enter))
} else {
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        tween(240, easing = MvMotion.standard)
    ) + fadeIn(tween(240, easing = MvMotion.enter))
}

/**
 * Exit half of the same pair, shorter at 180 ms. It is a fade when isSearch is true; otherwise the
 * leaving page also slides off toward the left while the incoming one arrives from the right.
 */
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

/**
 * The pop direction mirrors the push. With isSearch false, the returning page slides in moving
 * rightward, that is from the left edge, over 240 ms with a fade.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.tabPopEnter(
    isSearch: Boolean
): EnterTransition = if (isSearch) {
    fadeIn(tween(240, easing = MvMotion.enter))
} else {
    slideIntoContainer(
        AnimatedContentTransitionScope.SlideDirection.Right,
        tween(240, easing = MvMotion.standard)
    ) + fadeIn(tween(240, easing = MvMotion.enter))
}

/**
 * Pop exit: the page being removed slides off toward the right in 180 ms, or only fades when
 * isSearch is true.
 */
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

/**
 * Used as the fallback inside mvMorphExit for the push exit of all routes that morph. It matches
 * tabExit(false) in direction, duration and easing.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.defaultPushExit(): ExitTransition =
    slideOutOfContainer(
        AnimatedContentTransitionScope.SlideDirection.Left,
        tween(180, easing = MvMotion.standard)
    ) + fadeOut(tween(180, easing = MvMotion.exit))

/**
 * Fallback pop exit for the playlist and detail routes. It slides right and fades, with the same
 * timings as tabPopExit(false).
 */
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
/**
 * Stiffness sets how quickly the expand and collapse scale reaches its target. Together with a
 * damping ratio under 1, the spring passes the target slightly before settling.
 */
private const val MORPH_STIFFNESS = 340f

/**
 * Builds the entering page's transition from the rect NavMorph keeps for the target entry id, so
 * the page grows out of that rect's centre. The checks run in order: morphs turned off give a
 * plain fade rather than the fallback; a missing rect or an unmeasured container gives the
 * fallback.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.mvMorphEnter(
    fallback: EnterTransition
): EnterTransition {
    if (!NavMorph.enabled) return fadeIn(tween(240, easing = MvMotion.enter))
    val rect = NavMorph.rectFor(targetState.id) ?: return fallback
    val size = NavMorph.containerSize
    if (size.width <= 0 || size.height <= 0) return fallback
    // Scale is the larger of the width and height ratios, held in 0.12..0.85. Example: a 200×200
    // rect in a 1000×2000 container gives max(0.2, 0.1) = 0.2. A 50×50 rect would give 0.05 and be
    // raised to 0.12, so the page never starts as a near-invisible dot.
    val scale = maxOf(rect.width / size.width, rect.height / size.height).coerceIn(0.12f, 0.85f)
    // The pivot is the rect's centre as a fraction of the container, clamped to the container
    // edges. In the same example with the rect at left 100 and top 400, the centre (200, 500)
    // becomes (0.2, 0.25).
    val origin = TransformOrigin(
        ((rect.left + rect.right) / 2f / size.width).coerceIn(0f, 1f),
        ((rect.top + rect.bottom) / 2f / size.height).coerceIn(0f, 1f)
    )
    // Scale runs on the spring while opacity uses a fixed 180 ms tween, so the two finish
    // independently of each other.
    return scaleIn(
        spring(dampingRatio = MORPH_DAMPING, stiffness = MORPH_STIFFNESS),
        initialScale = scale,
        transformOrigin = origin
    ) + fadeIn(tween(180, easing = MvMotion.enter))
}

/**
 * Mirror of mvMorphEnter for the leaving page. It reads the rect of initialState instead of
 * targetState and shrinks toward it, using the same scale clamp and pivot math.
 */
private fun AnimatedContentTransitionScope<NavBackStackEntry>.mvMorphExit(
    fallback: ExitTransition
): ExitTransition {
    if (!NavMorph.enabled) return fadeOut(tween(180, easing = MvMotion.exit))
    val rect = NavMorph.rectFor(initialState.id) ?: return fallback
    val size = NavMorph.containerSize
    if (size.width <= 0 || size.height <= 0) return fallback
    val scale = maxOf(rect.width / size.width, rect.height / size.height).coerceIn(0.12f, 0.85f)
    val origin = TransformOrigin(
        ((rect.left + rect.right) / 2f / size.width).coerceIn(0f, 1f),
        ((rect.top + rect.bottom) / 2f / size.height).coerceIn(0f, 1f)
    )
    // Opacity follows a fixed 140 ms tween, shorter than the entry fade, regardless of how long
    // the spring takes to settle.
    return scaleOut(
        spring(dampingRatio = MORPH_DAMPING, stiffness = MORPH_STIFFNESS),
        targetScale = scale,
        transformOrigin = origin
    ) + fadeOut(tween(140, easing = MvMotion.exit))
}

// 触发播放：从给定列表的 index 处开始，并带上来源。
internal fun playSongs(ids: List<String>, index: Int, source: String) {
    // A thin forwarder. The screens wired up in this file pass PlayerController::playFrom directly
    // instead of calling this.
    PlayerController.playFrom(ids, index, source)
}

// ── 全屏播放器展开/收起（与 mini-player 形变） ──
// 打开时挂载播放器并把 playerProg 动画到 1（若从 0 起步先等两帧）；关闭时 animateTo(0)
// 收起，等动画落定再卸载。
private fun openPlayer(
    scope: CoroutineScope,
    playerMounted: MutableState<Boolean>,
    playerClosing: MutableState<Boolean>,
    playerProg: Animatable<Float, AnimationVector1D>,
) {
    // Mounting first makes MelvoApp compose the overlay. Clearing playerClosing here lets an open
    // take over from a collapse that is still in flight.
    playerMounted.value = true
    playerClosing.value = false
    scope.launch {
        // When starting from fully closed, two frame waits let the composition triggered by
        // playerMounted run before progress leaves 0. A partly dragged player animates on without
        // waiting.
        if (playerProg.value <= 0f) repeat(2) { withFrameNanos { } }
        // animateTo on an Animatable cancels any running animation or snap on it. This also stops
        // a closePlayer animation, whose coroutine then ends by cancellation and never reaches its
        // unmount lines.
        playerProg.animateTo(1f, spring(stiffness = 200f, visibilityThreshold = 1e-3f))
    }
}

/**
 * Collapses the player. playerClosing stays true for the whole animation; once progress reaches 0
 * and one more frame passes, the overlay is unmounted. Its parameter order differs from
 * openPlayer, with progress first, and positional callers follow that order.
 */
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
        withFrameNanos { }
        // Reached only if the collapse ran to the end. An open or a drag snap that interrupts the
        // animation cancels this coroutine first, so the player stays mounted.
        playerMounted.value = false
        playerClosing.value = false
    }
}

// mini-player 竖向拖动展开：拖动时驱动 playerProg，
// 松手按位移+速度定 展开(1) / 收(0)。
private fun Modifier.miniSwipe(
    openDistPx: Float,
    density: Float,
    scope: CoroutineScope,
    playerMounted: MutableState<Boolean>,
    playerClosing: MutableState<Boolean>,
    playerProg: Animatable<Float, AnimationVector1D>,
): Modifier = pointerInput(Unit) {
    // dist, vel and lastT persist across the callbacks of one pointerInput block. dist is upward
    // travel in px, clamped to 0..openDistPx; vel is the last sampled vertical speed in px/s,
    // negative meaning upward.
    var dist = 0f
    var vel = 0f
    // lastT is wall-clock ms and velocity is dy*1000/dt. For example, dy −12 px over 4 ms gives
    // −3000 px/s. Events arriving in the same millisecond keep the previous speed and timestamp.
    var lastT = 0L
    // On release, p = dist / openDistPx. With openDistPx 1000 and density 3: dist 320 gives p 0.32
    // and opens. dist 50 gives p 0.05, which opens only if the last speed was below −2700 px/s;
    // otherwise closePlayer returns progress to 0. A cancelled drag collapses only if something
    // was mounted.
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
                // The overlay mounts on the first upward pixel, and progress then follows the
                // finger directly: dist 250 of 1000 snaps playerProg to 0.25. Dragging back down
                // to 0 leaves the overlay mounted until release decides.
                playerMounted.value = true
                // Each drag event launches its own snapTo, and snapTo also cancels a running open
                // or close animation.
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
    // The pending origin is cleared even when it is not used, so it cannot carry over to a later
    // navigation. HomeDestination passes padShell as skipMorph, so on the pad layout its tab
    // buttons attach no rect.
    val ot = if (NavMorph.enabled && !skipMorph) NavMorph.origin else null
    NavMorph.origin = null
    NavMorph.exitEntry = null // null=标准 pop 退出（tab 切走）；非空才走 morph 退出
    navController.navigate(route) {
        // Pops back to the start destination and saves the state of the popped pages. restoreState
        // then brings back whatever the target tab had saved, and launchSingleTop keeps a second
        // copy of an already-top tab from being pushed.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
    // 把卡片矩形 attach 到新进入的 entry。
    navController.currentBackStackEntry?.id?.let { if (ot != null) NavMorph.attach(it, ot) }
}

// 普通 morph 导航：取走 origin 后导航，再把矩形 attach 到新进入的 entry。
internal fun morphNavigate(navController: NavHostController, route: String) {
    // Same origin hand-off as goTab, but a plain push with no popUpTo and no haptic tap, so each
    // call adds one back-stack entry.
    val ot = if (NavMorph.enabled) NavMorph.origin else null
    NavMorph.origin = null
    NavMorph.exitEntry = null
    navController.navigate(route)
    // navigate updates the back stack before returning, so currentBackStackEntry here is the entry
    // just pushed. Its id is what mvMorphEnter later looks up through targetState.id.
    navController.currentBackStackEntry?.id?.let { if (ot != null) NavMorph.attach(it, ot) }
}

// 动画返回：若该 entry 有 morph 矩形，把其 id 记为 exitEntry 再 popBackStack；
// 延迟后若 exitEntry 仍是它则置空。
private fun morphBack(
    entry: NavBackStackEntry,
    navController: NavHostController,
    scope: CoroutineScope,
) {
    // Only an entry that received a rect through attach is marked. On this pop, mvMorphExit reads
    // the rect for initialState, which is this same entry.
    val morphing = NavMorph.enabled && NavMorph.hasRect(entry.id)
    if (morphing) NavMorph.exitEntry = entry.id
    MvShared.beginReverse() // 回退时播放反向转场
    navController.popBackStack()
    if (morphing) {
        scope.launch {
            kotlinx.coroutines.delay(430L) // 等待退出动画收完
            // Another morphBack may have stored its own id during the 430 ms wait; this check
            // leaves that newer value untouched.
            if (NavMorph.exitEntry == entry.id) NavMorph.exitEntry = null
        }
    }
}

/**
 * Pad-layout bottom chrome. It is a horizontal row with the tab dock on tab routes and, when a
 * song is set, a 280 dp mini player and a round queue toggle. MelvoApp shows it inside
 * AnimatedVisibility keyed on showBar. The row's alpha follows playerProg, and the mini player
 * additionally follows bottomAlpha.
 */
@Composable
fun AnimatedVisibilityScope.PadBottomChrome(
    playerProg: Animatable<Float, AnimationVector1D>,
    tabRoute: Boolean,
    route: String?,
    useBackdropLayer: Boolean,
    backdropLayer: GraphicsLayer,
    padShell: Boolean,
    controller: NavHostController,
    hasSong: Boolean,
    palette: MelvoPalette,
    hostOffset: MutableState<Offset>,
    bottomAlpha: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    dragRect: MutableState<Rect?>,
    dragDismissDy: Float,
    density: Float,
    playerMounted: MutableState<Boolean>,
    playerClosing: MutableState<Boolean>,
    playerAnimating: State<Boolean>,
    closeCoverRect: MutableState<Rect?>,
    queueAsideOpen: MutableState<Boolean>,
) {
    // Padding is applied in this order: 6 dp, then the navigation-bar inset, then 8 dp more. The
    // row therefore sits 14 dp plus the inset above the window bottom, with 12 dp at each side.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = 6.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = 8.dp)
            .graphicsLayer {
                // The bar fades out over the first 35% of playerProg. At 0.175 the alpha is 0.5,
                // and from 0.35 upward it stays 0.
                val p = (playerProg.value / 0.35f).coerceIn(0f, 1f)
                alpha = 1f - p
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (tabRoute) {
            // The navigate callback is rebuilt only when padShell or controller changes. Recompositions
            // driven by tint or collapse values reuse the same instance.
            BottomBar(
                selected = route,
                nowPlaying = true,
                layer = when (useBackdropLayer) {
                    // The overlay receives the root layer only while useBackdropLayer is true.
                    // Otherwise it gets null.
                    true -> backdropLayer
                    false -> null
                },
                origin = hostOffset.value,
                onSelect = remember(padShell, controller) { GoTabCallback(padShell, controller) },
            )
        }
        // The queue button is also gated by this flag, so it appears and disappears with the mini
        // player box. playerAnimating only affects the player itself.
        if (hasSong) {
            // The mini player has a fixed 280 dp width here; the phone layout instead caps it at
            // 310 dp. miniSwipe uses dragDismissDy as its full open distance.
            Box(Modifier.width(280.dp), contentAlignment = Alignment.TopStart) {
                // dragRect is overwritten with this player's window bounds on every layout pass,
                // while closeCoverRect is set only through onBound.
                MiniPlayer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // 仅承载淡入淡出
                            alpha = bottomAlpha.value
                        }
                        .onGloballyPositioned { dragRect.value = it.boundsInWindow() }
                        .miniSwipe(
                            dragDismissDy,
                            density,
                            scope,
                            playerMounted,
                            playerClosing,
                            playerProg,
                        ),
                    hidden = playerAnimating.value,
                    sharedLayer = when (useBackdropLayer) {
                        true -> backdropLayer
                        false -> null
                    },
                    nowPlayingTarget = hostOffset.value,
                    onPlaceholderGloballyPositioned = { closeCoverRect.value = it },
                    onOpen = { openPlayer(scope, playerMounted, playerClosing, playerProg) },
                )
            }

            // Each tap flips queueAsideOpen, so repeated taps alternately open and close the queue.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .shadow(
                        12.dp,
                        CircleShape,
                        ambientColor = palette.scrim,
                        spotColor = palette.scrim,
                    )
                    .background(palette.surface.copy(alpha = 0.82f))
                    .clickable { queueAsideOpen.value = !queueAsideOpen.value },
                contentAlignment = Alignment.Center,
            ) {
                // The button only flips queueAsideOpen. MelvoApp shows PadQueueAside while that
                // flag is true and the full player is not mounted.
                Icon(
                    MvIcons.Outlined.queueMusic,
                    "播放队列",
                    tint = palette.onSurface,
                    modifier = Modifier.size(19.dp),
                )
            }
        }
    }
}

/**
 * Bottom overlay holding the mini player and, when tabRoute is true, the bottom bar
 * beneath it.
 */
@Composable
private fun AnimatedVisibilityScope.PhoneBottomChrome(
    playerProg: Animatable<Float, AnimationVector1D>,
    bottomAlpha: Animatable<Float, AnimationVector1D>,
    useBackdropLayer: Boolean,
    backdropLayer: GraphicsLayer,
    scope: CoroutineScope,
    tabRoute: Boolean,
    route: String?,
    padShell: Boolean,
    controller: NavHostController,
    dragRect: MutableState<Rect?>,
    dragDismissDy: Float,
    density: Float,
    playerMounted: MutableState<Boolean>,
    playerClosing: MutableState<Boolean>,
    playerAnimating: State<Boolean>,
    hostOffset: MutableState<Offset>,
    closeCoverRect: MutableState<Rect?>,
) {
    // The Column stacks the mini player above the dock and centres both. On detail routes tabRoute
    // is false, so only the dock is dropped. The padding adds up the same way as in the pad row:
    // 14 dp plus the navigation-bar inset.
    Column(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 0.dp)
            .padding(bottom = 6.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = 8.dp)
            // Fades out while the mini player travels into the full player.
            .graphicsLayer {
                alpha = 1f - (playerProg.value / 0.35f).coerceIn(0f, 1f)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both bars get the shared backdrop layer only when useBackdropLayer is true, and null
        // otherwise.
        MiniPlayer(
            hidden = playerAnimating.value,
            sharedLayer = if (useBackdropLayer) {
                backdropLayer
            } else {
                null
            },
            nowPlayingTarget = hostOffset.value,
            modifier = Modifier
                .widthIn(max = 310.dp)
                .graphicsLayer {
                    // bottomAlpha fades only the mini player in after the bar appears. Nested
                    // layer alphas multiply, so during a player morph this value and the Column's
                    // alpha combine.
                    alpha = bottomAlpha.value
                }
                .onGloballyPositioned { dragRect.value = it.boundsInWindow() }
                .miniSwipe(
                    scope = scope,
                    playerMounted = playerMounted,
                    playerClosing = playerClosing,
                    playerProg = playerProg,
                    openDistPx = dragDismissDy,
                    density = density,
                ),
            onPlaceholderGloballyPositioned = { closeCoverRect.value = it },
            onOpen = {
                openPlayer(
                    scope = scope,
                    playerMounted = playerMounted,
                    playerClosing = playerClosing,
                    playerProg = playerProg,
                )
            },
        )
        if (tabRoute) {
            // Unlike the pad version, the onSelect callback is built anew on each recomposition
            // rather than remembered.
            BottomBar(
                selected = route,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                layer = if (useBackdropLayer) {
                    backdropLayer
                } else {
                    null
                },
                origin = hostOffset.value,
                onSelect = GoTabCallback(padShell, controller),
            )
        }
    }
}

/**
 * Content placed inside PlayerMorphHost: the full PlayerScreen with a drag detector over the whole
 * area. When playerHidden is true it emits nothing, which is how settings routes hide the player
 * while keeping it mounted.
 */
@Composable
private fun PlayerMorphContent(
    scope: CoroutineScope,
    playerProg: Animatable<Float, AnimationVector1D>,
    density: Float,
    dragDismissDy: Float,
    playerHidden: MutableState<Boolean>,
    playerClosing: MutableState<Boolean>,
    playerMounted: MutableState<Boolean>,
    controller: NavHostController,
    queueTick: Int,
    playerAnimating: State<Boolean>,
    lastRect: MutableState<Rect?>,
) {
    if (playerHidden.value) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Gets the same state objects and the same open distance that the mini bar's
                // miniSwipe uses.
                detectPlayerDrag(
                    scope = scope,
                    playerClosing = playerClosing,
                    playerMounted = playerMounted,
                    playerProg = playerProg,
                    density = density,
                    openDistPx = dragDismissDy,
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // onTune and onPlayerStyle navigate without closing. Both routes are in MelvoApp's
        // settings list, so its route effect collapses and hides the player. onSearch starts the
        // collapse and pushes the detail page at once, without waiting for the animation.
        PlayerScreen(
            onBack = {
                closePlayer(scope, playerProg, playerClosing, playerMounted)
            },
            onTune = { controller.navigate("sound") },
            onPlayerStyle = { controller.navigate("player-style") },
            onSearch = { k, key ->
                closePlayer(scope, playerProg, playerClosing, playerMounted)
                morphNavigate(controller, Route.detail(k, key))
            },
            isCompact = playerAnimating.value,
            openQueueTick = queueTick,
            onBoundsChanged = { rect ->
                // Bounds are only recorded once the player is fully expanded.
                if (playerProg.value >= 0.999f) {
                    lastRect.value = rect
                }
            },
        )
    }
}

// Bottom navigation dock: lays out the tabs and reports the route of the tapped one.
@Composable
private fun BottomBar(selected: String?, modifier: Modifier = Modifier, nowPlaying: Boolean = false, layer: GraphicsLayer? = null, origin: Offset = Offset.Zero, onSelect: (String) -> Unit) {
    // Tab order here is the dock's index order; the index MvLensDock commits is mapped back to a
    // route through items.
    val p = LocalMelvoPalette.current
    val items = listOf(
        TabItem("home", "音乐", Icons.Outlined.Home),
        TabItem("library", "曲库", MvIcons.Outlined.libraryMusic),
        TabItem("playlists", "歌单", MvIcons.Outlined.queueMusic),
        TabItem("profile", "设置", Icons.Outlined.Settings)
    )
    // A route that is not one of the four tabs gives index −1, which is raised to 0, so home is
    // shown as selected. nowPlaying widens the dock limit from 310 dp to 440 dp, and only the pad
    // layout sets it.
    MvLensDock(
        count = items.size,
        selectedIndex = items.indexOfFirst { tab -> tab.route == selected }.coerceAtLeast(0),
        modifier = modifier,
        maxWidth = if (nowPlaying) 440.dp else 310.dp,
        layer = layer,
        origin = origin,
        onCommit = remember(onSelect, items) { { index: Int -> onSelect(items[index].route) } }
    ) { selectedTab, itemIndex ->
        val item = items[itemIndex]
        // The selected tab gets onSurface and an 18 dp icon; the others get secondary and 17 dp.
        // Both values animate over 180 ms when the selection moves.
        val contentColor by animateColorAsState(if (selectedTab) p.onSurface else p.secondary, tween(180), label = "navFg")
        val iconSize by animateDpAsState(if (selectedTab) 18.dp else 17.dp, tween(180), label = "navIcon")
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(item.icon, item.label, Modifier.size(iconSize), contentColor)
            // A zero-height spacer, so the icon and label sit directly on each other.
            Spacer(Modifier.height(0.dp))
            Text(item.label, color = contentColor, fontSize = 11.sp)
        }
    }
}

/**
 * One dock entry. route is what onSelect receives and what selected is compared with; label is
 * also the icon's content description.
 */
data class TabItem(val route: String, val label: String, val icon: ImageVector)



/**
 * Given to the tab screens while tabRoute is true; they get 24 dp otherwise.
 */
private val BottomPad = 150.dp

/**
 * Passed to the playlist and detail screens, which show the mini player but no dock, so they
 * reserve less space than BottomPad.
 */
private val MiniPad = 108.dp

// 首页目的地：HomeScreen 接上导航、播放与搜索按钮的起点矩形。
@Composable
private fun HomeDestination(
    entry: NavBackStackEntry,
    tabRoute: Boolean,
    controller: NavHostController,
    padShell: Boolean,
    searchOrigin: MutableState<Rect?>,
) {
    // Arguments are positional, in HomeScreen's parameter order. The search button rect goes into
    // searchOrigin, which the search route reads when it composes. The library and playlists links
    // go through goTab, so they restore saved tab state instead of pushing.
    NavMorphPage(entry.id) {
        HomeScreen(
            if (tabRoute) BottomPad else 24.dp,
            { controller.navigate("search") },
            { searchOrigin.value = it },
            PlayerController::playFrom,
            { morphNavigate(controller, Route.playlistDetail(it)) },
            { goTab(padShell, controller, "library") },
            { goTab(padShell, controller, "playlists") },
            { kind, key -> morphNavigate(controller, Route.detail(kind, key)) },
        )
    }
}

/**
 * Root composable. It derives route flags from the back stack and owns all player-overlay and
 * chrome state. It runs the effects for open requests, route changes and bar visibility, then
 * layers the NavHost, frost strips, bottom chrome, queue aside, player overlay and global hosts in
 * one Box.
 */
@Composable
fun MelvoApp(controller: NavHostController = rememberNavController()) {
    val palette = LocalMelvoPalette.current
    val pw = rememberMvWindow()
    val padShell = pw.padShell
    val entry by controller.currentBackStackEntryAsState()
    val route = entry?.destination?.route
    // 主四页
    val tabRoute = route in setOf("home", "library", "playlists", "profile")
    // 收藏 loved 是详情路由的一种 kind
    val isDetail = route == "playlist/{id}" || route == "detail/{kind}/{key}"
    // 主四页与详情页显示底栏
    val showBar = tabRoute || isDetail
    // The initial value follows showBar at first composition. If the bar is showing at launch, the
    // effect below animates from 1 to 1 and nothing visibly fades.
    val bottomAlpha = remember { Animatable(if (showBar) 1f else 0f) }
    val scope = rememberCoroutineScope()
    // 系统「动画时长」比例为 0 时关闭导航形变动画；读取失败按开启处理。
    val appCtx = LocalContext.current
    LaunchedEffect(Unit) {
        // Read once when MelvoApp enters composition, so a later change of the system setting is
        // not picked up here.
        NavMorph.enabled = runCatching {
            Settings.Global.getFloat(
                appCtx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) > 0f
        }.getOrDefault(true)
    }
    // openTick is compared with 0 below, and a new value re-runs the open effect. queueTick is
    // passed down to PlayerScreen as openQueueTick.
    val openTick = PlayerController.openPlayerTick.collectAsState().value
    val queueTick = PlayerController.openQueueTick.collectAsState().value
    // 首次组合时已有打开请求：播放器直接以打开状态挂载
    val coldExternal = remember { openTick > 0 }
    // With coldExternal, the overlay starts mounted and progress starts at 1, so the player
    // appears fully open with no opening animation.
    val playerMounted = remember { mutableStateOf(coldExternal) }
    val playerHidden = remember { mutableStateOf(false) }
    val playerClosing = remember { mutableStateOf(false) }
    // 播放器进场进度：0 = 关闭，1 = 完全打开
    val playerProg = remember {
        Animatable(if (coldExternal) 1f else 0f)
    }

    val density = LocalDensity.current.density
    // Open distance for drags: half of the window height minus 130 dp, with a 240 dp floor applied
    // before halving. At density 3 and heightDp 800, 670 dp is 2010 px, above the 720 px floor, so
    // the result is 1005 px. A 300 dp-tall window hits the floor and gives 360 px.
    val dragDismissDy = with(LocalDensity.current) {
        (pw.heightDp.dp - 130.dp).toPx().coerceAtLeast(240.dp.toPx())
    } * 0.5f
    // Window bounds of the mini player card, rewritten each time onGloballyPositioned reports it,
    // and handed to PlayerMorphHost.
    val dragRect = remember { mutableStateOf<Rect?>(null) }
    val queueAsideOpen = remember { mutableStateOf(false) }
    // 路由切换时打在主内容上的模糊，切换那一刻置 1，再动画回 0
    val routeBlur = remember { Animatable(0f) }
    val lastRouteForBlur = remember { mutableStateOf<String?>(null) }
    // closeCoverRect holds the mini player's cover placeholder bounds. lastRect holds the full
    // player's bounds, recorded only when it is fully open. Both go to PlayerMorphHost.
    val closeCoverRect = remember { mutableStateOf<Rect?>(null) }
    val lastRect = remember { mutableStateOf<Rect?>(null) }
    // 播放器进度处于两端之间（正在过渡）
    val playerAnimating = remember {
        // Reading playerProg inside derivedStateOf makes readers recompose only when the
        // in-transit flag flips, not on every animation frame. The flag is false near both ends,
        // for example at 0.0005 and at 0.9995.
        derivedStateOf { playerProg.value > 0.001f && playerProg.value < 0.999f }
    }

    val songId = PlayerController.state.collectAsState().value.songId
    // The lookups chain on nulls. No song id, an unknown song or a song without an album all leave
    // coverContent null.
    val song = if (songId != null) MelvoStore.song(songId) else null
    val album = if (song != null) MelvoStore.albumOf(song) else null
    val coverContent: (@Composable (Dp) -> Unit)? = if (album == null) {
        null
    } else {
        { corner -> Cover(album, Modifier.fillMaxSize(), corner) }
    }
    val backdropLayer = rememberGraphicsLayer()
    // The NavHost's window position, refreshed on layout. The dock, mini player and frost strips
    // offset the shared layer by it against their own positions, so the layer lines up with what
    // lies behind them.
    val hostOffset = remember { mutableStateOf(Offset.Zero) }
    // 底栏与顶栏的磨砂需要 API 31 的 RenderEffect
    val useBackdropLayer = showBar && Build.VERSION.SDK_INT >= 31

    // Handles open requests after the first composition. If the player is hidden under a settings
    // route, the request pops back to home instead; leaving that route then triggers the route
    // effect below, which unhides and reopens the player. When coldExternal is set, the effect
    // returns early.
    LaunchedEffect(openTick) {
        if (openTick <= 0) return@LaunchedEffect
        if (coldExternal) return@LaunchedEffect
        if (playerHidden.value) {
            controller.popBackStack("home", false)
        } else {
            openPlayer(scope, playerMounted, playerClosing, playerProg)
        }
    }

    // 进入设置类子路由时先把播放器收起并隐藏；回到其它路由后再重新展开。
    LaunchedEffect(route) {
        // Settings-type routes. Entering one collapses a visible player with the closePlayer
        // spring, keeps playerMounted true and marks the player hidden. PlayerMorphContent then
        // renders nothing and the back handler is disabled.
        if (route == "sound" || route == "player-style" || route == "player-diy" ||
            route == "scan" || route == "scan-custom" || route == "scan-help" ||
            route == "set-play" || route == "set-appear" || route == "set-music"
        ) {
            if (playerMounted.value && !playerHidden.value) {
                playerClosing.value = true
                playerProg.animateTo(0f, spring(1f, 230f, 0.001f))
                playerClosing.value = false
                playerHidden.value = true
            }
            return@LaunchedEffect
        }
        // For any other route, only a hidden player is brought back. The effect waits 260 ms,
        // unhides, restarts progress from 0, waits two frames as openPlayer does, then springs
        // open with openPlayer's stiffness. A route change during the wait cancels the restore.
        if (!playerHidden.value) return@LaunchedEffect
        delay(260)
        playerHidden.value = false
        playerProg.snapTo(0f)
        repeat(2) { withFrameNanos { } }
        playerProg.animateTo(1f, spring(1f, 200f, 0.001f))
    }

    // 底栏随路由出现：显示时延迟 35ms 后淡入；隐藏时立即归零。
    LaunchedEffect(showBar) {
        if (!showBar) { bottomAlpha.snapTo(0f); return@LaunchedEffect }
        delay(35)
        bottomAlpha.animateTo(1f, tween(240, easing = MvMotion.enter))
    }

    LaunchedEffect(route) {
        val r = route ?: return@LaunchedEffect
        // 首个路由只记录，不算切换
        if (lastRouteForBlur.value == null) {
            lastRouteForBlur.value = r
            return@LaunchedEffect
        }
        if (r == lastRouteForBlur.value) return@LaunchedEffect
        lastRouteForBlur.value = r
        // Each real change jumps the blur to full and eases it back over 320 ms. A change during
        // that animation relaunches the effect, so the blur restarts from 1.
        routeBlur.snapTo(1f)
        routeBlur.animateTo(0f, tween(320, easing = MvMotion.standard))
    }

    val searchOrigin = remember { mutableStateOf<Rect?>(null) }
    MvHapticsHost()
    // Children of this Box draw in order. The frost strips and bottom chrome sit above the
    // NavHost, and the player overlay and the hosts after it sit above everything before them.
    Box(Modifier.fillMaxSize().background(palette.background)) {
        // These are the defaults for routes that do not set their own transitions. padShell goes
        // in as isSearch, so the pad layout fades while phones slide and fade.
        NavHost(
            navController = controller,
            startDestination = "home",
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 0.dp)
                .graphicsLayer {
                    // 播放器打开过程中主内容轻微缩小，路由切换时加模糊
                    val p = playerProg.value
                    // At or above 0.999 no scale is set here. Example: at p = 0.5 the page shrinks
                    // to 0.97 around its centre, and at p = 0.99 to 0.9406.
                    if (p < 0.999f) {
                        val s = 1f - p * 0.06f
                        scaleX = s
                        scaleY = s
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                    }
                    val b = routeBlur.value
                    // The blur radius falls with routeBlur, so 0.5 gives 8 px. RenderEffect blur
                    // needs API 31, and older devices skip it.
                    if (b > 0.001f && Build.VERSION.SDK_INT >= 31) {
                        val radius = b * 16f
                        renderEffect = RenderEffect
                            .createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                            .asComposeRenderEffect()
                    }
                }
                .onGloballyPositioned {
                    // NavMorph.containerSize, which mvMorphEnter and mvMorphExit divide by, is
                    // this host's size.
                    hostOffset.value = it.positionInWindow()
                    NavMorph.containerSize = it.size
                }
                .drawWithContent {
                    // 把内容录进图层，供顶/底栏磨砂取样
                    if (useBackdropLayer) {
                        backdropLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(backdropLayer)
                    } else {
                        drawContent()
                    }
                }
                .background(palette.background),
            enterTransition = { tabEnter(padShell) },
            exitTransition = { tabExit(padShell) },
            popEnterTransition = { tabPopEnter(padShell) },
            popExitTransition = { tabPopExit(padShell) },
        ) {
            // When going from home to search, home fades out over 400 ms while search itself has
            // no transition. When coming back from search, home reappears with no transition at
            // all.
            composable(
                "home",
                exitTransition = {
                    if (targetState.destination.route == "search") {
                        fadeOut(tween(400))
                    } else {
                        tabExit(padShell)
                    }
                },
                popEnterTransition = {
                    if (initialState.destination.route == "search") {
                        EnterTransition.None
                    } else {
                        tabPopEnter(padShell)
                    }
                },
            ) { HomeDestination(it, tabRoute, controller, padShell, searchOrigin) }
            // On phones, library and playlists grow from a stored rect when one was attached, with
            // tabEnter(false) as the fallback. On the pad layout they only fade. Their pop exit
            // keeps the regular tab style.
            composable(
                "library",
                enterTransition = {
                    if (padShell) tabEnter(true) else mvMorphEnter(tabEnter(false))
                },
                exitTransition = {
                    if (padShell) tabExit(true) else mvMorphExit(defaultPushExit())
                },
                popExitTransition = { tabPopExit(padShell) },
            ) { entry ->
                NavMorphPage(entry.id) {
                    LibraryScreen(
                        if (tabRoute) BottomPad else 24.dp,
                        PlayerController::playFrom,
                        { kind, key -> morphNavigate(controller, Route.detail(kind, key)) },
                    )
                }
            }
            // Same transition set as library.
            composable(
                "playlists",
                enterTransition = {
                    if (padShell) tabEnter(true) else mvMorphEnter(tabEnter(false))
                },
                exitTransition = {
                    if (padShell) tabExit(true) else mvMorphExit(defaultPushExit())
                },
                popExitTransition = { tabPopExit(padShell) },
            ) { entry ->
                NavMorphPage(entry.id) {
                    PlaylistsScreen(
                        if (tabRoute) BottomPad else 24.dp,
                        { morphNavigate(controller, Route.playlistDetail(it)) },
                        { kind, key -> morphNavigate(controller, Route.detail(kind, key)) },
                        PlayerController::playFrom,
                    )
                }
            }
            // profile has no transitions of its own and no NavMorphPage wrapper. Its links all go
            // through morphNavigate, which attaches an origin when one is pending. The history
            // link is a detail route with an empty key.
            composable("profile") {
                ProfileScreen(
                    if (tabRoute) BottomPad else 24.dp,
                    { morphNavigate(controller, "set-play") },
                    { morphNavigate(controller, "set-appear") },
                    { morphNavigate(controller, "set-music") },
                    { morphNavigate(controller, "about") },
                    { morphNavigate(controller, "sound") },
                    { morphNavigate(controller, "player-style") },
                    { morphNavigate(controller, "scan") },
                    { morphNavigate(controller, Route.detail("history", "")) },
                    { kind, key -> morphNavigate(controller, Route.detail(kind, key)) },
                )
            }
            // The four settings pages share this set. They morph in from a stored rect with
            // setEnter as the fallback, and shrink back toward it on pop with setPopExit as the
            // fallback. Back goes through morphBack so the exit mark is set before the pop.
            composable(
                "set-play",
                enterTransition = { mvMorphEnter(setEnter()) },
                exitTransition = { mvMorphExit(defaultPushExit()) },
                popExitTransition = { mvMorphExit(setPopExit()) },
            ) { entry ->
                NavMorphPage(entry.id) {
                    PlaybackSoundScreen(
                        { morphBack(entry, controller, scope) },
                        { morphNavigate(controller, "sound") },
                        { morphNavigate(controller, "player-style") },
                    )
                }
            }
            composable(
                "set-appear",
                enterTransition = { mvMorphEnter(setEnter()) },
                exitTransition = { mvMorphExit(defaultPushExit()) },
                popExitTransition = { mvMorphExit(setPopExit()) },
            ) { entry ->
                NavMorphPage(entry.id) {
                    AppearanceScreen({ morphBack(entry, controller, scope) })
                }
            }
            composable(
                "set-music",
                enterTransition = { mvMorphEnter(setEnter()) },
                exitTransition = { mvMorphExit(defaultPushExit()) },
                popExitTransition = { mvMorphExit(setPopExit()) },
            ) { entry ->
                NavMorphPage(entry.id) {
                    MusicDataScreen(
                        { morphBack(entry, controller, scope) },
                        { morphNavigate(controller, "scan") },
                        { kind, key -> morphNavigate(controller, Route.detail(kind, key)) },
                    )
                }
            }
            composable(
                "about",
                enterTransition = { mvMorphEnter(setEnter()) },
                exitTransition = { mvMorphExit(defaultPushExit()) },
                popExitTransition = { mvMorphExit(setPopExit()) },
            ) { entry ->
                NavMorphPage(entry.id) {
                    AboutScreen({ morphBack(entry, controller, scope) })
                }
            }
            // No navigation animation in any direction. SearchScreen receives the rect stored from
            // the home search button.
            composable(
                "search",
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) {
                SearchScreen({ controller.popBackStack() }, PlayerController::playFrom, searchOrigin.value)
            }
            // sound uses the NavHost defaults and plain navigate and pop, with no morph. It is
            // also one of the routes that hides the player.
            composable("sound") {
                SoundScreen({ controller.popBackStack() })
            }
            // player-style, player-diy and the three scan routes share this push slide and its
            // mirror on pop. Their exitTransition and popEnterTransition fall back to the NavHost
            // defaults.
            composable(
                "player-style",
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeIn(tween(280, easing = MvMotion.enter))
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Right,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeOut(tween(280, easing = MvMotion.exit))
                },
            ) {
                // Collects store state so this screen recomposes with the saved playerStyle after
                // setPlayerStyle.
                val store by MelvoStore.state.collectAsState()
                PlayerStyleScreen(
                    { controller.popBackStack() },
                    { controller.navigate("player-diy") },
                    store.settings.playerStyle,
                    { MelvoStore.setPlayerStyle(it) },
                )
            }
            composable(
                "player-diy",
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeIn(tween(280, easing = MvMotion.enter))
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Right,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeOut(tween(280, easing = MvMotion.exit))
                },
            ) {
                // A second PlayerScreen with forceClassic, shown as a normal route. It is not
                // wired to playerProg, the overlay state or the queue tick.
                PlayerScreen(
                    onBack = { controller.popBackStack() },
                    onTune = { controller.navigate("sound") },
                    onSearch = { k, key -> morphNavigate(controller, Route.detail(k, key)) },
                    forceClassic = true,
                )
            }
            composable(
                "scan",
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeIn(tween(280, easing = MvMotion.enter))
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Right,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeOut(tween(280, easing = MvMotion.exit))
                },
            ) {
                ScanScreen(
                    { controller.popBackStack() },
                    { controller.navigate("scan-custom") },
                    { controller.navigate("scan-help") },
                )
            }
            composable(
                "scan-custom",
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeIn(tween(280, easing = MvMotion.enter))
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Right,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeOut(tween(280, easing = MvMotion.exit))
                },
            ) {
                // Both callbacks pop a single entry.
                CustomScanScreen({ controller.popBackStack() }, { controller.popBackStack() })
            }
            composable(
                "scan-help",
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Left,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeIn(tween(280, easing = MvMotion.enter))
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.Right,
                        tween(280, easing = MvMotion.enter),
                    ) + fadeOut(tween(280, easing = MvMotion.exit))
                },
            ) {
                ScanHelpScreen({ controller.popBackStack() }, { controller.popBackStack() })
            }
            composable(
                "playlist/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
                enterTransition = { mvMorphEnter(hostPushEnter()) },
                exitTransition = { mvMorphExit(defaultPushExit()) },
                popExitTransition = { mvMorphExit(hostPopExit()) },
            ) { entry ->
                NavMorphPage(entry.id) {
                    // A missing id argument becomes an empty string instead of failing.
                    PlaylistDetailScreen(
                        entry.arguments?.getString("id") ?: "",
                        MiniPad,
                        { morphBack(entry, controller, scope) },
                        PlayerController::playFrom,
                    )
                }
            }
            // kind picks the screen: loved gets LovedScreen, and any other value gets DetailScreen
            // with the key. Missing arguments read as empty strings.
            composable(
                "detail/{kind}/{key}",
                arguments = listOf(
                    navArgument("kind") { type = NavType.StringType },
                    navArgument("key") { type = NavType.StringType },
                ),
                enterTransition = { mvMorphEnter(hostPushEnter()) },
                exitTransition = { mvMorphExit(defaultPushExit()) },
                popExitTransition = { mvMorphExit(hostPopExit()) },
            ) { entry ->
                val detailKind = entry.arguments?.getString("kind") ?: ""
                NavMorphPage(entry.id) {
                    if (detailKind == "loved") {
                        LovedScreen(
                            MiniPad,
                            { morphBack(entry, controller, scope) },
                            PlayerController::playFrom,
                            { kind, key -> morphNavigate(controller, Route.detail(kind, key)) },
                        )
                    } else {
                        DetailScreen(
                            detailKind,
                            entry.arguments?.getString("key") ?: "",
                            { morphBack(entry, controller, scope) },
                            PlayerController::playFrom,
                            { kind2, key2 -> morphNavigate(controller, Route.detail(kind2, key2)) },
                            MiniPad,
                        )
                    }
                }
            }
        }

        // Frost strips appear only on routes with a bar, and the top strip only on tab routes.
        if (showBar) {
            val d = LocalDensity.current
            val top = WindowInsets.statusBars.getTop(d)
            val bottom = WindowInsets.navigationBars.getBottom(d)
            // 首页与我的页顶部标题更高，磨砂多留 30dp
            val tallTop = route == "home" || route == "profile"
            if (tabRoute) {
                // Top strip height is the status bar plus 30 dp on home and profile. At density 3
                // with a 72 px status bar, 72 + 90 = 162 px, which is 54 dp. inverted true makes
                // the strip solid at its top edge and clear at its lower edge.
                EdgeFrost(
                    Modifier.align(Alignment.TopCenter),
                    if (useBackdropLayer) backdropLayer else null,
                    hostOffset.value,
                    with(d) { (top + if (tallTop) 30.dp.toPx() else 0f).toDp() },
                    true,
                    palette.background,
                )
            }
            // The bottom strip covers the navigation bar plus 90 dp and is solid at the bottom. It
            // fades out with the same playerProg curve as the bottom chrome.
            EdgeFrost(
                Modifier
                    .align(Alignment.BottomCenter)
                    .graphicsLayer {
                        alpha = 1f - (playerProg.value / 0.35f).coerceIn(0f, 1f)
                    },
                if (useBackdropLayer) backdropLayer else null,
                hostOffset.value,
                with(d) { (bottom + 90.dp.toPx()).toDp() },
                false,
                palette.background,
            )
        }

        if (padShell) {
            // The pad layout needs hasSong for the queue button, so the player state is read here;
            // the phone layout relies on MiniPlayer returning early instead.
            val playerState by PlayerController.state.collectAsState()
            val hasSong = playerState.songId != null
            // Both variants slide the chrome up from its full height on enter (240 ms) and down on
            // exit (180 ms) as showBar flips.
            AnimatedVisibility(
                visible = showBar,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(tween(240, easing = MvMotion.drawer)) { it } +
                    fadeIn(tween(240, easing = MvMotion.drawer)),
                exit = slideOutVertically(tween(180, easing = MvMotion.exit)) { it } +
                    fadeOut(tween(180, easing = MvMotion.exit)),
            ) {
                PadBottomChrome(
                    playerProg, tabRoute, route, useBackdropLayer, backdropLayer, padShell, controller,
                    hasSong, palette, hostOffset, bottomAlpha, scope, dragRect, dragDismissDy, density,
                    playerMounted, playerClosing, playerAnimating, closeCoverRect, queueAsideOpen,
                )
            }
        } else {
            AnimatedVisibility(
                visible = showBar,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(tween(240, easing = MvMotion.drawer)) { it } +
                    fadeIn(tween(240, easing = MvMotion.drawer)),
                exit = slideOutVertically(tween(180, easing = MvMotion.exit)) { it } +
                    fadeOut(tween(180, easing = MvMotion.exit)),
            ) {
                PhoneBottomChrome(
                    playerProg, bottomAlpha, useBackdropLayer, backdropLayer, scope, tabRoute, route,
                    padShell, controller, dragRect, dragDismissDy, density, playerMounted, playerClosing,
                    playerAnimating, hostOffset, closeCoverRect,
                )
            }
        }

        if (padShell) {
            // The queue panel is visible only while the overlay is unmounted, and closing it
            // clears queueAsideOpen. It sits 86 dp up from the bottom-right corner.
            PadQueueAside(
                queueAsideOpen.value && !playerMounted.value,
                { queueAsideOpen.value = false },
                Modifier.align(Alignment.BottomEnd).padding(bottom = 86.dp),
            )
        }

        // 全局唯一的播放器蒙层
        if (playerMounted.value) {
            // Back closes the overlay only while the player is visible. With the player hidden
            // under a settings route, back goes to the navigation stack.
            BackHandler(!playerHidden.value) {
                closePlayer(scope, playerProg, playerClosing, playerMounted)
            }
            // Receives the progress, the closing flag, the three rects (mini card, cover
            // placeholder, last full bounds), surface colours, two corner radii and the cover
            // content.
            PlayerMorphHost(
                playerProg,
                playerClosing.value,
                dragRect.value,
                closeCoverRect.value,
                lastRect.value,
                palette.surface,
                palette.surface,
                10.dp,
                18.dp,
                coverContent,
            ) {
                PlayerMorphContent(
                    scope, playerProg, density, dragDismissDy, playerHidden, playerClosing, playerMounted,
                    controller, queueTick, playerAnimating, lastRect,
                )
            }
        }
        MvSharedFlightHost()
        UpdateHost()
    }
}

/**
 * Floating now-playing card. It has a frosted backdrop when a layer is given on API 31 and up, a
 * thin progress line, the cover, title and artist, and a play/pause button. Tapping the card calls
 * onOpen. It emits nothing when no song resolves.
 */
@Composable
private fun MiniPlayer(
    modifier: Modifier = Modifier,
    hidden: Boolean = false,
    sharedLayer: GraphicsLayer? = null,
    nowPlayingTarget: Offset = Offset.Zero,
    onPlaceholderGloballyPositioned: (Rect) -> Unit = {},
    onOpen: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    val density = LocalDensity.current
    val state by PlayerController.state.collectAsState()
    val song = state.songId?.let(MelvoStore::song) ?: return
    // Example: posSec 45 of durSec 180 gives 0.25. A zero or negative duration gives 0 instead of
    // dividing.
    val progress = if (song.durSec > 0) (state.posSec / song.durSec).coerceIn(0f, 1f) else 0f
    val accent = rememberCoverAccent(MelvoStore.albumOf(song))
    // A critically damped, stiff spring smooths the jumps between position updates without
    // overshoot.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = spring(dampingRatio = 1f, stiffness = 1400f),
        label = "miniFrac",
    )
    // Build.VERSION_CODES.S is API 31, the same bound this file uses elsewhere for RenderEffect.
    val useBlur = sharedLayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    var playerOffset by remember { mutableStateOf(Offset.Zero) }
    val blurRadius = with(density) { 24.dp.toPx() }
    // Keyed on radius and useBlur, so the chained effect is rebuilt only when density or
    // availability changes. It is a 24 dp blur chained with a 1.5× saturation colour filter.
    val blurEffect = remember(blurRadius, useBlur) {
        if (useBlur) {
            RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
                .let { renderEffect ->
                    val colorMatrix = ColorMatrix().apply { setSaturation(1.50f) }
                    RenderEffect.createChainEffect(
                        renderEffect,
                        RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(colorMatrix)),
                    )
                }
                .asComposeRenderEffect()
        } else {
            null
        }
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 10.dp,
                shape = RoundedCornerShape(50),
                ambientColor = palette.onSurface.copy(alpha = 0.08f),
                spotColor = palette.onSurface.copy(alpha = 0.14f),
            )
            .clip(RoundedCornerShape(50))
            .background(
                color = if (useBlur) Color.Transparent else palette.surface,
            )
            .height(60.dp)
            .onGloballyPositioned { coordinates ->
                playerOffset = coordinates.positionInWindow()
            }
            .clickable(onClick = onOpen),
    ) {
        if (sharedLayer != null && blurEffect != null) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer { renderEffect = blurEffect }
                    .drawBehind {
                        // Draw the shared backdrop layer shifted to this card's place in the window.
                        val offsetY = nowPlayingTarget.y - playerOffset.y
                        // offsetY shifts the host-sized layer so the row at this card's window y
                        // lands on the card's top. Example: host at y 0 and card at y 2000 give
                        // offsetY −2000; a 2400 px layer then spans −2000..400 and is clipped to
                        // the card.
                        val outputRect = Rect(
                            left = 0f,
                            top = offsetY,
                            right = size.width,
                            bottom = offsetY + sharedLayer.size.height,
                        )
                        val intersection = Rect(
                            left = max(0f, outputRect.left),
                            top = max(0f, outputRect.top),
                            right = minOf(size.width, outputRect.right),
                            bottom = minOf(size.height, outputRect.bottom),
                        )
                        // If the card lies outside the layer, nothing is drawn here, and that
                        // includes the tint.
                        if (intersection.width <= 0f || intersection.height <= 0f) return@drawBehind

                        clipRect(
                            left = intersection.left,
                            top = intersection.top,
                            right = intersection.right,
                            bottom = intersection.bottom,
                        ) {
                            translate(
                                left = 0f,
                                top = offsetY,
                            ) {
                                drawLayer(sharedLayer)
                            }
                        }
                        // A 2.5% onSurface wash over the blurred backdrop, drawn across the whole
                        // card outside the clip.
                        drawRect(palette.onSurface.copy(alpha = 0.025f))
                    },
            )
        }
        // Progress line: a 2 dp strip through the card's vertical centre, filled from the left. A
        // 300 px card at 0.25 progress fills 75 px. The round rect covers the card and the clip
        // cuts it down to the strip.
        Canvas(modifier = Modifier.matchParentSize()) {
            val borderRadius = CornerRadius(50.dp.toPx(), 50.dp.toPx())
            val progressWidth = (size.width * animatedProgress).coerceIn(0f, size.width)
            if (progressWidth > 0f) {
                val progressHeight = density.run { 2.dp.toPx() }
                val top = size.height / 2f - progressHeight / 2f
                clipRect(
                    left = 0f,
                    top = top,
                    right = progressWidth,
                    bottom = top + progressHeight,
                ) {
                    drawRoundRect(
                        color = accent,
                        cornerRadius = borderRadius,
                    )
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The album is looked up again from the song's id rather than reused from the accent
            // lookup.
            val album = MelvoStore.song(song.id)?.let { MelvoStore.albumOf(it) }
            // The cover placeholder reports its window bounds, which MelvoApp stores as
            // closeCoverRect. hidden sets alpha to 0 but keeps the slot, so layout and reported
            // bounds stay put while the player is in transit.
            Box(
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        onPlaceholderGloballyPositioned(coordinates.boundsInWindow())
                    }
                    .graphicsLayer { alpha = if (hidden) 0f else 1f },
            ) {
                if (album != null) {
                    Cover(album, Modifier.size(44.dp), cornerRadius = 10.dp)
                }
            }
            Spacer(Modifier.width(10.dp))
            // Title and artist cross-fade when the song changes, with the new text rising from
            // 1/12 of its height below. If the store no longer knows the id, the current song
            // object is shown.
            AnimatedContent(
                targetState = song.id,
                modifier = Modifier.weight(1f),
                transitionSpec = {
                    fadeIn(tween(240)) +
                        slideInVertically(tween(240, easing = MvMotion.enter)) { it / 12 } togetherWith
                        fadeOut(tween(180, easing = MvMotion.exit))
                },
                label = "miniMeta",
            ) { id ->
                val current = MelvoStore.song(id) ?: song
                Column {
                    Text(
                        text = current.name,
                        style = MvText.item,
                        color = palette.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = MelvoStore.artistOf(current),
                        style = MvText.meta,
                        color = palette.secondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // A separate clickable, so a tap here toggles playback and is not taken by the card's
            // onOpen.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = PlayerController::togglePlay),
                contentAlignment = Alignment.Center,
            ) {
                PlayPauseMorph(
                    playing = state.playing,
                    color = palette.onSurface,
                    modifier = Modifier.size(22.dp),
                )
            }
        }
        // The hairline is drawn last, above the content: translucent white on the frosted card,
        // the palette divider otherwise.
        Box(
            modifier = Modifier
                .matchParentSize()
                .border(
                    width = 1.dp,
                    color = if (useBlur) {
                        Color.White.copy(alpha = 0.55f)
                    } else {
                        palette.divider.copy(alpha = 0.5f)
                    },
                    shape = RoundedCornerShape(50),
                ),
        )
    }
}

/**
 * Edge strip that shows the shared NavHost layer blurred at this strip's window position, faded
 * toward one edge, with a colour gradient on top. Without a layer, or below API 31, only the
 * gradient is drawn. inverted true puts the solid end at the top.
 */
@Composable
private fun EdgeFrost(
    modifier: Modifier,
    layer: GraphicsLayer?,
    offset: Offset,
    height: Dp,
    inverted: Boolean,
    color: Color,
) {
    val density = LocalDensity.current
    var anchor by remember { mutableStateOf(Offset.Zero) }
    val canBlur = layer != null && Build.VERSION.SDK_INT >= 31
    val radiusPx = with(density) { 16.dp.toPx() }
    val effect =
        remember(radiusPx, canBlur) {
            if (canBlur) {
                android.graphics.RenderEffect
                    .createBlurEffect(radiusPx, radiusPx, android.graphics.Shader.TileMode.CLAMP)
                    .asComposeRenderEffect()
            } else {
                null
            }
        }
    // Alpha mask for the blurred copy: the opaque end keeps the backdrop and the transparent end
    // removes it.
    val maskBrush =
        remember(inverted) {
            Brush.verticalGradient(
                colors =
                    if (inverted) {
                        listOf(Color.Black, Color.Transparent)
                    } else {
                        listOf(Color.Transparent, Color.Black)
                    },
            )
        }
    // Colour wash from 70% down to 0%, running in the same direction as the mask.
    val fadeBrush =
        remember(inverted, color) {
            Brush.verticalGradient(
                colors =
                    if (inverted) {
                        listOf(color.copy(alpha = 0.7f), color.copy(alpha = 0f))
                    } else {
                        listOf(color.copy(alpha = 0f), color.copy(alpha = 0.7f))
                    },
            )
        }
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(height)
                .onGloballyPositioned { anchor = it.positionInWindow() },
    ) {
        if (layer != null && effect != null) {
            Box(
                modifier =
                    Modifier
                        .matchParentSize()
                        .graphicsLayer { renderEffect = effect }
                        .drawBehind {
                            // Align the captured layer with this box's window position, then fade it out with the mask.
                            val canvas = drawContext.canvas
                            // save and restore limit the translate to the layer draw, so the mask
                            // below applies in the strip's own coordinates. Example: host at (0,
                            // 0) and strip at (0, 2200) translate by −2200, bringing the layer's
                            // rows behind the strip into view.
                            canvas.save()
                            canvas.translate(offset.x - anchor.x, offset.y - anchor.y)
                            drawLayer(layer)
                            canvas.restore()
                            // DstIn keeps the drawn layer only where the mask is opaque,
                            // multiplying its alpha by the mask's alpha.
                            drawRect(maskBrush, blendMode = BlendMode.DstIn)
                        },
            )
        }
        Box(modifier = Modifier.matchParentSize().background(fadeBrush))
    }
}
