/*
 * Hosts the app's navigation graph and wraps it in a shared-transition layout, with a floating
 * bottom bar and an optional full-screen menu drawn over it. The current back-stack route decides
 * which tab is highlighted, whether the bottom bar and the create button show, and whether back
 * presses are intercepted. Deep links and forced logouts arrive from outside and are turned into
 * navigation calls on the same controller. Tab switches go through goTab, and detail screens open
 * through morphNavigate.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.screens.HomeScreen

/**
 * Bottom content padding for the home screen while the bottom bar is visible, so the last items
 * can scroll clear of the floating bar; otherwise 24.dp is used.
 */
private val BottomPad = 150.dp

/**
 * Single composable root: the caller supplies the pending deep link and is told through the two
 * callbacks once a link or forced logout has been handled.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun MelvoApp(
    deepLink: DeepLink,
    onLinkHandled: () -> Unit,
    onForceLogoutConsumed: () -> Unit,
) {
    val controller = rememberNavController()
    val backStack by controller.currentBackStackEntryAsState()

    // Source card rect for the detail zoom-open morph.
    var morphFrom by remember { mutableStateOf<Rect?>(null) }
    // Whether a back navigation is in flight; passed on to tab switches.
    var backInFlight by remember { mutableStateOf(false) }

    // Re-runs each time a new deepLink value arrives; only Resume is acted on, and only it is
    // acknowledged through onLinkHandled, so other link kinds stay pending.
    LaunchedEffect(deepLink) {
        val link = deepLink
        if (link is DeepLink.Resume) {
            controller.navigate("detail/${link.nodeId}") { launchSingleTop = true }
            onLinkHandled()
        }
    }
    // On force logout: clear the local token and return to login.
    LaunchedEffect(Unit) {
        // Installed once per composition and replaces any earlier handler on PhoneSync.
        PhoneSync.onForceLogout = {
            PhoneSync.clearAllLocalToken()
            onForceLogoutConsumed()
            controller.navigate(Route.LOGIN) {
                // Popping up to the graph id, inclusive, empties the whole back stack, so back
                // from login cannot return to signed-in screens.
                popUpTo(controller.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // Before the NavHost has produced a back-stack entry, the route is treated as home.
    val currentRoute = backStack?.destination?.route ?: Route.HOME
    // Prefix match, so a route such as "x/1" still counts as tab "x"; the first matching tab in
    // list order wins.
    val meta = MelvoTabs.firstOrNull { currentRoute.startsWith(it.route) }
    val scope = rememberCoroutineScope()
    var menuOpen by remember { mutableStateOf(false) }
    // PLAY hides the bar even when it prefix-matches a tab.
    val hasBottomBar = meta != null && currentRoute != Route.PLAY
    // Centered create "+" appears only on Home / Playlists / Favorite.
    val showCreatePlus = hasBottomBar &&
        (currentRoute == Route.HOME || currentRoute == Route.PLAYLISTS || currentRoute == Route.FAVORITE)

    // Back is intercepted only to close the menu or to leave a non-home tab screen; closing the
    // menu takes priority.
    BackHandler(enabled = menuOpen || (currentRoute != Route.HOME && hasBottomBar)) {
        if (menuOpen) menuOpen = false else popBack(controller, scope)
    }

    SharedTransitionLayout {
        Box(Modifier.fillMaxSize().background(Paper)) {
            // Default fades: a newly pushed screen fades in over 280 ms, and on pop the leaving
            // screen takes 280 ms while the returning one takes 200 ms.
            NavHost(
                navController = controller,
                startDestination = Route.HOME,
                modifier = Modifier.fillMaxSize(),
                enterTransition = { fadeIn(tween(280)) },
                exitTransition = { fadeOut(tween(200)) },
                popEnterTransition = { fadeIn(tween(200)) },
                popExitTransition = { fadeOut(tween(280)) },
            ) {
                composable(
                    Route.HOME,
                    enterTransition = { fadeIn(tween(TRANSITION_MS)) },
                ) {
                    // The rect callback only records the source card in morphFrom; the actual
                    // navigation happens in the separate detail callbacks.
                    HomeScreen(
                        if (hasBottomBar) BottomPad else 24.dp,
                        { controller.navigate("search") },
                        { rect: Rect -> morphFrom = rect },
                        ::searchFunction,
                        { morphNavigate(controller, Route.playlistDetail(it)) },
                        { goTab(backInFlight, controller, "library") },
                        { goTab(backInFlight, controller, "playlists") },
                        { k, key -> morphNavigate(controller, Route.detail(k, key)) },
                    )
                }
            }

            // Tab taps always pass true to goTab instead of backInFlight; the bar hides while the
            // menu is open.
            MelvoBottomBar(
                currentTab = meta,
                onTabSelect = { goTab(true, controller, it.route) },
                onCreateClick = { scope.launch { fabTick += 1 } },
                visible = hasBottomBar && !menuOpen,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(16.dp),
                showNewButton = showCreatePlus,
            )

            // Fullscreen menu modal drawn over the content.
            if (menuOpen) {
                // A null tab from the menu means settings, which is opened single-top so repeated
                // taps don't stack copies.
                MenuModal(
                    favoritesCount = favSongIds.size,
                    playlistsCount = 8,
                    onJump = { tab ->
                        menuOpen = false
                        if (tab == null) {
                            controller.navigate(Route.SETTINGS) { launchSingleTop = true }
                        } else goTab(true, controller, tab.route)
                    },
                    onMinimize = { menuOpen = false },
                    onPlayClick = { },
                )
            }
        }
    }
}
