package plan.jiyiho.cn.melvo.ui

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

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
    // Renders nothing when no song is selected or its id no longer resolves in the store.
    val song = state.songId?.let(MelvoStore::song) ?: return
    // A zero duration gives an empty bar instead of a division by zero; for example 45 of 180
    // seconds gives 0.25, and positions past the end clamp to 1.
    val progress = if (song.durSec > 0) (state.posSec / song.durSec).coerceIn(0f, 1f) else 0f
    val accent = rememberCoverAccent(MelvoStore.albumOf(song))
    // Damping ratio 1 settles the bar on each new position without swinging past it.
    val animatedProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = spring(dampingRatio = 1f, stiffness = 1400f),
        label = "miniFrac",
    )
    // RenderEffect needs API 31, so older devices and callers without a shared layer get the
    // opaque surface instead.
    val useBlur = sharedLayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    var playerOffset by remember { mutableStateOf(Offset.Zero) }
    val blurRadius = with(density) { 24.dp.toPx() }
    // Keyed on radius and flag so the effect is rebuilt only when density or blur availability
    // changes.
    val blurEffect = remember(blurRadius, useBlur) {
        if (useBlur) {
            RenderEffect.createBlurEffect(blurRadius, blurRadius, Shader.TileMode.CLAMP)
                .let { renderEffect ->
                    val colorMatrix = ColorMatrix().apply { setSaturation(1.50f) }
                    // The first argument is the outer effect, so saturation is applied first and
                    // the blur runs on the boosted colours.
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
                        // Maps the layer into card space; with the target at window y 0 and the
                        // card at y 700, offsetY is -700, so the layer's rows from 700 down land
                        // inside the card.
                        val outputRect = Rect(
                            left = 0f,
                            top = offsetY,
                            right = size.width,
                            bottom = offsetY + sharedLayer.size.height,
                        )
                        // Clamped to the card, so only the part of the layer behind the card is
                        // drawn.
                        val intersection = Rect(
                            left = max(0f, outputRect.left),
                            top = max(0f, outputRect.top),
                            right = minOf(size.width, outputRect.right),
                            bottom = minOf(size.height, outputRect.bottom),
                        )
                        // The card lies outside the layer's span, so there is nothing to draw.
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
                        // A faint tint over the blur keeps the card visible even when the backdrop
                        // is plain.
                        drawRect(palette.onSurface.copy(alpha = 0.025f))
                    },
            )
        }
        Canvas(modifier = Modifier.matchParentSize()) {
            val borderRadius = CornerRadius(50.dp.toPx(), 50.dp.toPx())
            // The clamp keeps the bar inside the card even if the animated value leaves 0..1.
            val progressWidth = (size.width * animatedProgress).coerceIn(0f, size.width)
            if (progressWidth > 0f) {
                val progressHeight = density.run { 2.dp.toPx() }
                val top = size.height / 2f - progressHeight / 2f
                // The bar is a card-sized rounded rect clipped to a 2 dp strip across the middle,
                // from the left edge to the progress.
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
            val album = MelvoStore.song(song.id)?.let { MelvoStore.albumOf(it) }
            // The placeholder always takes part in layout and reports its window bounds, even when
            // hidden or without an album; alpha hides the cover without moving it.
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
            // Keyed on song id so title and artist cross-fade only on a song change, not on every
            // position update.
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
        // Drawn last so the outline sits above the backdrop, bar and content.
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
