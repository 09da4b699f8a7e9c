package plan.jiyiho.cn.melvo.ui

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.adaptive.PadQueueAside
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvHapticsHost
import plan.jiyiho.cn.melvo.ui.motion.MvSharedFlightHost
import plan.jiyiho.cn.melvo.ui.motion.NavMorph
import plan.jiyiho.cn.melvo.ui.motion.NavMorphPage
import plan.jiyiho.cn.melvo.ui.motion.PlayerMorphHost
import plan.jiyiho.cn.melvo.ui.screens.AboutScreen
import plan.jiyiho.cn.melvo.ui.screens.AppearanceScreen
import plan.jiyiho.cn.melvo.ui.screens.CustomScanScreen
import plan.jiyiho.cn.melvo.ui.screens.DetailScreen
import plan.jiyiho.cn.melvo.ui.screens.LibraryScreen
import plan.jiyiho.cn.melvo.ui.screens.LovedScreen
import plan.jiyiho.cn.melvo.ui.screens.MusicDataScreen
import plan.jiyiho.cn.melvo.ui.screens.PlaybackSoundScreen
import plan.jiyiho.cn.melvo.ui.screens.PlayerScreen
import plan.jiyiho.cn.melvo.ui.screens.PlayerStyleScreen
import plan.jiyiho.cn.melvo.ui.screens.PlaylistDetailScreen
import plan.jiyiho.cn.melvo.ui.screens.PlaylistsScreen
import plan.jiyiho.cn.melvo.ui.screens.ProfileScreen
import plan.jiyiho.cn.melvo.ui.screens.ScanHelpScreen
import plan.jiyiho.cn.melvo.ui.screens.ScanScreen
import plan.jiyiho.cn.melvo.ui.screens.SearchScreen
import plan.jiyiho.cn.melvo.ui.screens.SoundScreen
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * Bottom padding for tab pages, leaving room for the bar and mini player.
 */
private val BottomPad = 150.dp

/**
 * Bottom padding for playlist and detail pages.
 */
private val MiniPad = 108.dp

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
    // Starts at its final value so the first frame needs no fade. The fade-in effect's
    // animateTo(1f) then has nothing to do.
    val bottomAlpha = remember { Animatable(if (showBar) 1f else 0f) }
    val scope = rememberCoroutineScope()
    // 系统「动画时长」比例为 0 时关闭导航形变动画；读取失败按开启处理。
    val appCtx = LocalContext.current
    // Keyed on Unit, so a change to the system setting is only picked up when MelvoApp re-enters
    // composition. A missing setting reads as 1 and a thrown error falls back to true.
    LaunchedEffect(Unit) {
        NavMorph.enabled = runCatching {
            Settings.Global.getFloat(
                appCtx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) > 0f
        }.getOrDefault(true)
    }
    val openTick = PlayerController.openPlayerTick.collectAsState().value
    val queueTick = PlayerController.openQueueTick.collectAsState().value
    // 首次组合时已有打开请求：播放器直接以打开状态挂载
    val coldExternal = remember { openTick > 0 }
    // Overlay state: mounted means composed, hidden means collapsed for a settings route, and
    // closing is true while a collapse animation runs.
    val playerMounted = remember { mutableStateOf(coldExternal) }
    val playerHidden = remember { mutableStateOf(false) }
    val playerClosing = remember { mutableStateOf(false) }
    // 播放器进场进度：0 = 关闭，1 = 完全打开
    val playerProg = remember {
        Animatable(if (coldExternal) 1f else 0f)
    }

    val density = LocalDensity.current.density
    // Drag distance that dismisses the player. Example at density 3 on an 800 dp tall window: (800
    // − 130) dp = 2010 px, halved to 1005 px. Windows under 370 dp tall use the 240 dp floor,
    // which is 360 px after halving.
    val dragDismissDy = with(LocalDensity.current) {
        (pw.heightDp.dp - 130.dp).toPx().coerceAtLeast(240.dp.toPx())
    } * 0.5f
    val dragRect = remember { mutableStateOf<Rect?>(null) }
    val queueAsideOpen = remember { mutableStateOf(false) }
    // 路由切换时打在主内容上的模糊，切换那一刻置 1，再动画回 0
    val routeBlur = remember { Animatable(0f) }
    val lastRouteForBlur = remember { mutableStateOf<String?>(null) }
    val closeCoverRect = remember { mutableStateOf<Rect?>(null) }
    val lastRect = remember { mutableStateOf<Rect?>(null) }
    // 播放器进度处于两端之间（正在过渡）
    val playerAnimating = remember {
        // Readers recompose only when this boolean flips, not on every animation frame.
        derivedStateOf { playerProg.value > 0.001f && playerProg.value < 0.999f }
    }

    val songId = PlayerController.state.collectAsState().value.songId
    // Looked up again on every recomposition from the current songId.
    val song = if (songId != null) MelvoStore.song(songId) else null
    val album = if (song != null) MelvoStore.albumOf(song) else null
    // Null when the current song has no album, or when nothing is playing.
    val coverContent: (@Composable (Dp) -> Unit)? = if (album == null) {
        null
    } else {
        { corner -> Cover(album, Modifier.fillMaxSize(), corner) }
    }
    val backdropLayer = rememberGraphicsLayer()
    val hostOffset = remember { mutableStateOf(Offset.Zero) }
    // 底栏与顶栏的磨砂需要 API 31 的 RenderEffect
    val useBackdropLayer = showBar && Build.VERSION.SDK_INT >= 31

    LaunchedEffect(openTick) {
        if (openTick <= 0) return@LaunchedEffect
        // A request already present at first composition is covered by mounting the player open at
        // progress 1, so it is not animated again here. The check reads coldExternal, which is
        // remembered for the whole composition.
        if (coldExternal) return@LaunchedEffect
        // While hidden on a settings sub-route, an open request pops back to "home" (kept, not
        // popped). The route effect below then re-expands the hidden player. If "home" is not on
        // the back stack, nothing is popped.
        if (playerHidden.value) {
            controller.popBackStack("home", false)
        } else {
            openPlayer(scope, playerMounted, playerClosing, playerProg)
        }
    }

    // 进入设置类子路由时先把播放器收起并隐藏；回到其它路由后再重新展开。
    LaunchedEffect(route) {
        // These routes must match the destinations declared in the NavHost below. A route added
        // there but left out here keeps the player overlay visible on top of it.
        if (route == "sound" || route == "player-style" || route == "player-diy" ||
            route == "scan" || route == "scan-custom" || route == "scan-help" ||
            route == "set-play" || route == "set-appear" || route == "set-music"
        ) {
            // Collapse only an overlay that is mounted and still visible, so a second settings
            // route in a row does not restart the animation.
            if (playerMounted.value && !playerHidden.value) {
                playerClosing.value = true
                // A damping ratio of 1 gives no overshoot past 0. The 0.001 threshold matches the
                // 0.001/0.999 bounds used by playerAnimating.
                playerProg.animateTo(0f, spring(1f, 230f, 0.001f))
                playerClosing.value = false
                // Hidden is set only after the spring settles. If the route changes mid-animation,
                // this coroutine is cancelled, hidden stays false, and the next run returns early
                // at the check below.
                playerHidden.value = true
            }
            return@LaunchedEffect
        }
        if (!playerHidden.value) return@LaunchedEffect
        // The effect is keyed on route, so navigating again during this delay cancels it and
        // restarts with the new route.
        delay(260)
        playerHidden.value = false
        // Snap to 0 and let two frames pass, so the un-hidden host is composed at progress 0
        // before the spring starts. Otherwise it would first appear at its previous value.
        playerProg.snapTo(0f)
        repeat(2) { withFrameNanos { } }
        playerProg.animateTo(1f, spring(1f, 200f, 0.001f))
    }

    // 底栏随路由出现：显示时延迟 35ms 后淡入；隐藏时立即归零。
    LaunchedEffect(showBar) {
        // Hiding snaps to 0 at once. A showBar flip during the 35 ms delay cancels the fade-in.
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
        // Route is the pattern string, so detail-to-detail or playlist-to-playlist navigation
        // never changes it and never blurs.
        if (r == lastRouteForBlur.value) return@LaunchedEffect
        lastRouteForBlur.value = r
        routeBlur.snapTo(1f)
        routeBlur.animateTo(0f, tween(320, easing = MvMotion.standard))
    }

    val searchOrigin = remember { mutableStateOf<Rect?>(null) }
    MvHapticsHost()
    Box(Modifier.fillMaxSize().background(palette.background)) {
        NavHost(
            navController = controller,
            startDestination = "home",
            modifier = Modifier
                .fillMaxSize()
                .padding(end = 0.dp)
                .graphicsLayer {
                    // 播放器打开过程中主内容轻微缩小，路由切换时加模糊
                    val p = playerProg.value
                    // Example: p = 0 gives scale 1, p = 0.5 gives 0.97, p = 0.99 gives about 0.94.
                    // At 0.999 and above no scale is set, and the layer draws at the default scale
                    // of 1.
                    if (p < 0.999f) {
                        val s = 1f - p * 0.06f
                        scaleX = s
                        scaleY = s
                        transformOrigin = TransformOrigin(0.5f, 0.5f)
                    }
                    val b = routeBlur.value
                    // Below API 31 there is no RenderEffect, so route changes there get no blur.
                    // CLAMP keeps the blur from pulling transparent pixels in at the edges.
                    if (b > 0.001f && Build.VERSION.SDK_INT >= 31) {
                        // Example: b = 1 gives a 16 px radius, and b = 0.5 gives 8 px.
                        val radius = b * 16f
                        renderEffect = RenderEffect
                            .createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                            .asComposeRenderEffect()
                    }
                }
                .onGloballyPositioned {
                    // EdgeFrost uses this window offset to line up its samples with backdropLayer.
                    // NavMorph reads the container size.
                    hostOffset.value = it.positionInWindow()
                    NavMorph.containerSize = it.size
                }
                .drawWithContent {
                    // 把内容录进图层，供顶/底栏磨砂取样
                    if (useBackdropLayer) {
                        // Content is drawn once into the layer and the layer is drawn to screen.
                        // The EdgeFrost overlays sample the same recording, offset by hostOffset.
                        record(backdropLayer) { this@drawWithContent.drawContent() }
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
            // On pad, tabs use the plain tab transitions. On phone, the same transitions are
            // wrapped in the morph variants.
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
                    // tabRoute follows the current entry. A tab page still composed while another
                    // route is current gets 24 dp instead of BottomPad.
                    LibraryScreen(
                        if (tabRoute) BottomPad else 24.dp,
                        PlayerController::playFrom,
                        { kind, key -> morphNavigate(controller, Route.detail(kind, key)) },
                    )
                }
            }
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
            composable(
                "search",
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) {
                SearchScreen({ controller.popBackStack() }, PlayerController::playFrom, searchOrigin.value)
            }
            composable("sound") {
                SoundScreen({ controller.popBackStack() })
            }
            // The slide routes are not wrapped in NavMorphPage and go back with a plain
            // popBackStack. Their exit and pop-enter fall back to the NavHost defaults.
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
                // The player screen shown as a page. This route is in the settings list, so the
                // overlay is collapsed while it is current.
                PlayerScreen(
                    onBack = { controller.popBackStack() },
                    onOpenSound = { controller.navigate("sound") },
                    onOpenDetail = { k, key -> morphNavigate(controller, Route.detail(k, key)) },
                    asPage = true,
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
                    PlaylistDetailScreen(
                        entry.arguments?.getString("id") ?: "",
                        MiniPad,
                        { morphBack(entry, controller, scope) },
                        PlayerController::playFrom,
                    )
                }
            }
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
                    // The "loved" kind is rendered by its own screen. Every other kind, including
                    // history, goes to DetailScreen.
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

        if (showBar) {
            val d = LocalDensity.current
            val top = WindowInsets.statusBars.getTop(d)
            val bottom = WindowInsets.navigationBars.getBottom(d)
            // 首页与我的页顶部标题更高，磨砂多留 30dp
            val tallTop = route == "home" || route == "profile"
            // Detail routes get only the bottom frost. The top frost is limited to the four tab
            // routes.
            if (tabRoute) {
                EdgeFrost(
                    Modifier.align(Alignment.TopCenter),
                    if (useBackdropLayer) backdropLayer else null,
                    hostOffset.value,
                    with(d) { (top + if (tallTop) 30.dp.toPx() else 0f).toDp() },
                    true,
                    palette.background,
                )
            }
            EdgeFrost(
                Modifier
                    .align(Alignment.BottomCenter)
                    .graphicsLayer {
                        // The bottom frost fades out over the first 35% of player progress. For
                        // example, progress 0.175 gives alpha 0.5, and 0.35 or more gives 0.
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
            val playerState by PlayerController.state.collectAsState()
            val hasSong = playerState.songId != null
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
            PadQueueAside(
                queueAsideOpen.value && !playerMounted.value,
                { queueAsideOpen.value = false },
                Modifier.align(Alignment.BottomEnd).padding(bottom = 86.dp),
            )
        }

        // 全局唯一的播放器蒙层
        if (playerMounted.value) {
            // Disabled while hidden, so back leaves the settings route instead of closing the
            // overlay. Registered after the NavHost, so while enabled it receives back presses
            // before navigation does.
            BackHandler(!playerHidden.value) {
                closePlayer(scope, playerProg, playerClosing, playerMounted)
            }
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
