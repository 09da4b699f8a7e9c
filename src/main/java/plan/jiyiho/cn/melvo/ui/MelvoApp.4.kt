package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

@Composable
fun AnimatedVisibilityScope.MelvoAppBarContent(
    barCollapse: Animatable<Float, AnimationVector1D>,
    showBottomBar: Boolean,
    currentDestination: String?,
    contentCapture: Boolean,
    melvoRoot: GraphicsLayer,
    isPlaying: Boolean,
    nav: NavHostController,
    miniPlayerVisible: Boolean,
    palette: MelvoPalette,
    playerOpenProgress: MutableState<Offset>,
    miniDragX: Animatable<Float, AnimationVector1D>,
    coroutineScope: CoroutineScope,
    barBounds: MutableState<Rect?>,
    miniBounds: MutableState<Rect?>,
    queueOpen: MutableState<Boolean>,
    screenWidthPx: Float,
    playerItemWidthPx: Float,
    miniSwipeVisible: MutableState<Boolean>,
    isReleased: MutableState<Boolean>,
    miniVisibleState: State<Boolean>,
) {
    // Padding order matters here. The outer 6dp sits outside the navigation-bar inset and the 8dp
    // inside it, so the bottom gap is the inset plus 14dp.
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp)
            .padding(bottom = 6.dp)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = 8.dp)
            .graphicsLayer {
                // The bar fades out over the first 35% of barCollapse. At 0.175 the alpha is 0.5,
                // and from 0.35 upward it stays 0.
                val p = (barCollapse.value / 0.35f).coerceIn(0f, 1f)
                alpha = 1f - p
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (showBottomBar) {
            // The navigate callback is rebuilt only when isPlaying or nav changes. Recompositions
            // driven by tint or collapse values reuse the same instance.
            BottomBar(
                currentDestination = currentDestination,
                fuseInOverlay = true,
                capture = when (contentCapture) {
                    // The overlay receives the root layer only while contentCapture is true.
                    // Otherwise it gets null.
                    true -> melvoRoot
                    false -> null
                },
                tint = playerOpenProgress.value,
                onNavigate = remember(isPlaying, nav) { melvoAppBottomBarRef(isPlaying, nav) },
            )
        }
        // The queue button is also gated by this flag, so it appears and disappears with the mini
        // player box. miniVisibleState only affects the player itself.
        if (miniPlayerVisible) {
            Box(Modifier.width(280.dp), contentAlignment = Alignment.TopStart) {
                // barBounds is overwritten with this player's window bounds on every layout pass,
                // while miniBounds is set only through onBound.
                MiniPlayer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .graphicsLayer {
                            // 仅承载淡入淡出
                            alpha = miniDragX.value
                        }
                        .onGloballyPositioned { barBounds.value = it.boundsInWindow() }
                        .miniSwipe(
                            screenWidthPx,
                            playerItemWidthPx,
                            coroutineScope,
                            miniSwipeVisible,
                            isReleased,
                            barCollapse,
                        ),
                    visible = miniVisibleState.value,
                    capture = when (contentCapture) {
                        true -> melvoRoot
                        false -> null
                    },
                    tint = playerOpenProgress.value,
                    onBound = { miniBounds.value = it },
                    onOpenPlayer = { openPlayer(coroutineScope, miniSwipeVisible, isReleased, barCollapse) },
                )
            }

            // Each tap flips queueOpen, so repeated taps alternately open and close the queue.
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
                    .clickable { queueOpen.value = !queueOpen.value },
                contentAlignment = Alignment.Center,
            ) {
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
