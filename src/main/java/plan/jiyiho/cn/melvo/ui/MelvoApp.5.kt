package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.melvo.ui.screens.PlayerScreen

/**
 * Bottom overlay holding the mini player and, when showBlurNavigation is true, the bottom bar
 * beneath it.
 */
@Composable
private fun AnimatedVisibilityScope.melvoAppVisibleContent(
    melvoMiniTravel: Animatable<Float, AnimationVector1D>,
    miniContentReveal: Animatable<Float, AnimationVector1D>,
    sharedMorphEligible: Boolean,
    backdropLayer: GraphicsLayer,
    appScope: CoroutineScope,
    showBlurNavigation: Boolean,
    currentDestination: String?,
    onNavigate: (String) -> Unit,
    navBounds: MutableState<Rect>,
    progressWidthPx: Float,
    dragThresholdPx: Float,
    playerOpen: MutableState<Boolean>,
    playerWasOpen: MutableState<Boolean>,
    isPlaying: State<Boolean>,
    backdropOffset: MutableState<Offset>,
    miniPlayerBounds: MutableState<Rect>,
) {
    // Padding applies outside-in, so 6dp sits below the navigation bar inset and another 8dp sits
    // above it.
    Column(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 0.dp)
            .padding(bottom = 6.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = 8.dp)
            // Fades out while the mini player travels into the full player.
            .graphicsLayer {
                // Dividing by 0.35 makes the column fully transparent once travel reaches 0.35. At
                // 0.175 alpha is 0.5, and coerceIn keeps alpha between 0 and 1 for any travel
                // value.
                alpha = 1f - (melvoMiniTravel.value / 0.35f).coerceIn(0f, 1f)
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both bars get the shared backdrop layer only when sharedMorphEligible is true, and null
        // otherwise.
        MiniPlayer(
            isPlaying = isPlaying.value,
            backdropLayer = if (sharedMorphEligible) {
                backdropLayer
            } else {
                null
            },
            backdropOffset = backdropOffset.value,
            modifier = Modifier
                .widthIn(max = 310.dp)
                .graphicsLayer {
                    // This reveal is a separate animation layered under the column's travel fade,
                    // so both must be 1 for full opacity.
                    alpha = miniContentReveal.value
                }
                .onGloballyPositioned { navBounds.value = it.boundsInWindow() }
                .miniSwipe(
                    appScope = appScope,
                    playerOpen = playerOpen,
                    playerWasOpen = playerWasOpen,
                    melvoMiniTravel = melvoMiniTravel,
                    progressWidthPx = progressWidthPx,
                    dragThresholdPx = dragThresholdPx,
                ),
            onBoundsRectChange = { miniPlayerBounds.value = it },
            onClick = {
                openPlayer(
                    appScope = appScope,
                    playerOpen = playerOpen,
                    playerWasOpen = playerWasOpen,
                    melvoMiniTravel = melvoMiniTravel,
                )
            },
        )
        if (showBlurNavigation) {
            BottomBar(
                currentRoute = currentDestination,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                backdropLayer = if (sharedMorphEligible) {
                    backdropLayer
                } else {
                    null
                },
                backdropOffset = backdropOffset.value,
                onNavigate = onNavigate,
            )
        }
    }
}

/**
 * Full player layer. Closing it and opening a detail both go through closePlayer with the same
 * shared states.
 */
@Composable
private fun melvoAppPlayerContent(
    appScope: CoroutineScope,
    melvoMiniTravel: Animatable<Float, AnimationVector1D>,
    progressWidthPx: Float,
    dragThresholdPx: Float,
    playerHidden: MutableState<Boolean>,
    playerOpen: MutableState<Boolean>,
    playerWasOpen: MutableState<Boolean>,
    navController: NavHostController,
    latestBaseHeight: Int,
    isPlaying: State<Boolean>,
    playerBounds: MutableState<Rect>,
) {
    // Returning before the Box means a hidden player composes nothing and installs no gesture
    // handler.
    if (playerHidden.value) return
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Keyed on Unit, so this gesture coroutine is not restarted on recomposition and
                // keeps the values it captured when it started.
                playerPagerGestures(
                    appScope = appScope,
                    playerOpen = playerOpen,
                    playerWasOpen = playerWasOpen,
                    melvoMiniTravel = melvoMiniTravel,
                    progressWidthPx = progressWidthPx,
                    dragThresholdPx = dragThresholdPx,
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // openDetail starts closing the player before the detail route is pushed.
        PlayerScreen(
            onClose = {
                closePlayer(appScope, melvoMiniTravel, playerOpen, playerWasOpen)
            },
            onOpenSound = { navController.navigate("sound") },
            onOpenPlayerStyle = { navController.navigate("player-style") },
            openDetail = { k, key ->
                closePlayer(appScope, melvoMiniTravel, playerOpen, playerWasOpen)
                navController.morphNavigate(Route.detail(k, key))
            },
            isPlaying = isPlaying.value,
            latestBaseHeight = latestBaseHeight,
            onBoundsChange = { rect ->
                // Bounds are only recorded once the player is fully expanded.
                if (melvoMiniTravel.value >= 0.999f) {
                    playerBounds.value = rect
                }
            },
        )
    }
}
