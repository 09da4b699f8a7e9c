/*
 * Draws a compact player bar for the current song, either as a plain row or, once expanded in
 * overlay mode, as a row with track text, transport controls and playback progress traced around
 * its rounded outline. PlayerState supplies the expanded and playing flags, position and duration,
 * and taps go back out through the callback lambdas. After each layout pass the bar writes the
 * artwork size and top-left offset into the shared ArtworkGeometry object. Whether that object
 * holds a specified size decides between an invisible placeholder tile and the coloured note tile.
 * When a shared backdrop GraphicsLayer is passed in, the bar repaints it shifted so it lines up
 * with the bar's own window position.
 */
package plan.jiyiho.cn.melvo.ui

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

/**
 * Taps on the row body call onTogglePlay while expanded and onOpen otherwise. The trailing button
 * calls onTogglePlay in both states.
 */
@Composable
private fun MiniPlayer(
    player: PlayerState,
    song: SongItem,
    palette: MelvoPalette,
    onOpen: () -> Unit,
    onTogglePlay: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onClose: () -> Unit,
    artworkPreviewSource: SongItem?,
    artworkGeometry: ArtworkGeometry,
    activeEdgeBlurLayer: GraphicsLayer?,
    activeEdgeBlurOrigin: Offset,
) {
    val barColor = Color(song.color)
    // Text colour comes from the bar colour through miniPlayerTextColor. The muted variant, at 64%
    // alpha, fills the placeholder artwork tile.
    val content = miniPlayerTextColor(barColor)
    val muted = content.copy(alpha = 0.64f)
    // Window position of the outer Box, refreshed on every layout pass. It starts at Zero, so
    // until the first positioning the backdrop is shifted by the full layer origin.
    var offsetPx by remember { mutableStateOf(Offset.Zero) }
    // Both flags must hold for the artwork mode; expanded without overlayMode keeps the animation
    // target at 0.
    val rowShowsArtwork = player.expanded && palette.overlayMode
    val density = LocalDensity.current
    // Stores the top-left corner by subtracting half the size from the centre returned for the
    // current density and expanded flag.
    fun applyArtworkGeometry() {
        val geometry = miniPlayerArtworkGeometry(density, player.expanded)
        artworkGeometry.size = geometry.size
        artworkGeometry.offsetPx = geometry.center - geometry.size / 2f
    }
    // The damping ratio is below 1, so the spring can overshoot a little past 0 or 1 before
    // settling.
    val expandProgress by
        animateFloatAsState(
            targetValue = if (rowShowsArtwork) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.92f, stiffness = Spring.StiffnessMediumLow),
            label = "mini-player-expanded-progress",
        )
    // Five stops blend palette.surface toward the bar colour. Light surfaces use low-alpha copies
    // and small fractions so the tint stays faint, while dark ones blend further toward the colour
    // and nightBg. The gradient spans fixed pixels from (0,0) to (980,150) whatever the bar size,
    // and is rebuilt only when barColor or palette changes.
    val containerBrush =
        remember(barColor, palette) {
            val accent = if (palette.lightSurface) barColor.copy(alpha = 0.12f) else barColor
            val anchor = if (palette.lightSurface) barColor.copy(alpha = 0.084f) else barColor.copy(alpha = 0.92f)
            val tail = if (palette.lightSurface) palette.surface.copy(alpha = 0.78f) else palette.nightBg
            Brush.linearGradient(
                colors =
                    listOf(
                        lerp(palette.surface, accent, if (palette.lightSurface) 0.18f else 0.45f),
                        lerp(palette.surface, if (palette.lightSurface) accent else palette.nightBg, 0.52f),
                        lerp(palette.surface, anchor, if (palette.lightSurface) 0.38f else 0.78f),
                        lerp(palette.surface, anchor, if (palette.lightSurface) 0.24f else 0.52f),
                        lerp(palette.surface, tail, if (palette.lightSurface) 0.30f else 0.48f),
                    ),
                start = Offset.Zero,
                end = Offset(980f, 150f),
            )
        }
    // Fraction played: 45000 ms of 180000 ms gives 0.25. A zero or negative duration yields 0
    // instead of dividing by zero. A position past the duration gives more than 1, which is capped
    // only when the outline is drawn.
    val playProgress by
        rememberUpdatedState(
            if (player.durationMs <= 0L) 0f else player.positionMs / player.durationMs.toFloat(),
        )
    val containerShape = remember { RoundedCornerShape(25.dp) }

    Box(modifier = Modifier.onGloballyPositioned { offsetPx = it.positionInWindow() }) {
        // The backdrop fills the bar's bounds only when a layer is supplied.
        if (activeEdgeBlurLayer != null) {
            Box(
                modifier =
                    Modifier
                        .matchParentSize()
                        .drawBehind {
                            // Draw the shared backdrop layer aligned to this player's window position, tinted by the surface.
                            val canvas = drawContext.canvas
                            // save and restore confine the translation to the layer, so the tint
                            // rectangle below is drawn unshifted.
                            canvas.save()
                            // With a layer origin of (0,0) and the bar at (16,700), the layer
                            // moves by (-16,-700), so the part of the backdrop under the bar
                            // appears inside it.
                            canvas.translate(
                                activeEdgeBlurOrigin.x - offsetPx.x,
                                activeEdgeBlurOrigin.y - offsetPx.y,
                            )
                            drawLayer(activeEdgeBlurLayer)
                            canvas.restore()
                            drawRect(palette.surface.copy(alpha = 0.55f))
                        },
            )
        }
        // Clicks give no ripple, and the padding keeps the artwork 6dp from the start edge.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .melvoSurface(containerShape, containerBrush)
                    .clickableNoRipple { if (player.expanded) onTogglePlay() else onOpen() }
                    .padding(start = 6.dp, top = 5.dp, end = 12.dp, bottom = 5.dp)
                    .drawWithContent {
                        // clipRect with default bounds clips the children to the row's draw area,
                        // so a translated artwork tile cannot paint outside the bar.
                        clipRect {
                            this@drawWithContent.drawContent()
                        }
                    },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Once a specified size has been stored, the placeholder tile replaces the note tile.
            if (artworkGeometry.size != Dp.Unspecified) {
                val artworkSize = artworkGeometry.size
                val artworkOffsetPx = artworkGeometry.offsetPx
                // The text is transparent, so this acts as an invisible sized box that carries the
                // muted rounded surface. The graphicsLayer translation moves it by the stored
                // offset without changing its layout.
                Text(
                    text = "Y",
                    color = Color.Transparent,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    modifier =
                        Modifier
                            .size(artworkSize)
                            .graphicsLayer {
                                this.translationX = artworkOffsetPx.x
                                this.translationY = artworkOffsetPx.y
                            }
                            .melvoSurface(RoundedCornerShape(14.dp), Brush.verticalGradient(listOf(muted, muted)))
                            .onGloballyPositioned { applyArtworkGeometry() },
                )
            } else {
            // Until a size is stored, the bar shows a 39dp tile in the bar colour with a note
            // glyph. Positioning this tile is what first writes the geometry.
            Box(
                modifier =
                    Modifier
                        .expandedArtworkTransition(player.expanded, expandProgress)
                        .size(39.dp)
                        .melvoSurface(RoundedCornerShape(9.dp), Brush.linearGradient(listOf(barColor, barColor)))
                        .onGloballyPositioned {
                            applyArtworkGeometry()
                        }
                        .semantics {
                            traversalIndex = 0f
                        },
                contentAlignment = Alignment.Center,
            ) {
                PlaylistNoteGlyph(content.copy(alpha = 0.9f), modifier = Modifier.size(18.dp))
            }
            }
            // The content swaps when the spring passes its midpoint. The new content fades in over
            // 180 ms and the old fades out over 120 ms.
            AnimatedContent(
                targetState = expandProgress > 0.5f,
                transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(120)) },
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                label = "mini-player-content",
            ) { expanded ->
                if (expanded) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        SongContent(
                            song = song,
                            textColor = content,
                            bodySize = 13.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The controls receive the uncapped progress fraction and the raw
                        // duration.
                        MiniPlayerControls(
                            content = content,
                            isPlaying = player.isPlaying,
                            playProgress = playProgress,
                            durationMs = player.durationMs,
                            onToggle = onTogglePlay,
                            onNext = onNext,
                            onPrevious = onPrevious,
                            onClose = onClose,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    SongContent(song = song, textColor = content, bodySize = 13.sp)
                }
            }
            if (expandProgress.isFinite()) {
                // Play or pause button at the trailing edge; its icon follows isPlaying.
                IconButton(onClick = onTogglePlay, modifier = Modifier.size(34.dp)) {
                    MelvoIcon(
                        if (player.isPlaying) MelvoIconKind.Pause else MelvoIconKind.Play,
                        content,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        if (expandProgress.isFinite()) {
            Canvas(modifier = Modifier.matchParentSize()) {
                val trackStrokePx = with(density) { 2.4.dp.toPx() }
                // Trace the playback progress along the pill outline, starting at its top-left corner.
                if (playProgress > 0.001f && size.width > trackStrokePx * 2f) {
                    // Insetting by half the stroke keeps the whole stroke inside the canvas.
                    val inset = trackStrokePx / 2f
                    // A corner radius of half the inset height makes the ends semicircular. At
                    // density 2 the stroke is 4.8px, so a 50px-tall bar gets an inset of 2.4 and a
                    // radius of 22.6, which is exactly half the 45.2px rectangle height.
                    val radius = (size.height - trackStrokePx) / 2f
                    val sourcePath =
                        Path().apply {
                            addRoundRect(
                                RectF(
                                    inset,
                                    inset,
                                    size.width - inset,
                                    size.height - inset,
                                ),
                                floatArrayOf(
                                    radius,
                                    radius,
                                    radius,
                                    radius,
                                    radius,
                                    radius,
                                    radius,
                                    radius,
                                ),
                                Path.Direction.CW,
                            )
                        }
                    // The path is not force-closed, so length is the perimeter of the rounded
                    // rectangle.
                    val measure = PathMeasure(sourcePath, false)
                    val drawnPath = Path()
                    // This copies the outline from its start up to length times progress; a
                    // perimeter of 800 at 0.25 gives the first 200px. The cap at 1 stops an
                    // overrun position from asking for more than the full outline.
                    measure.getSegment(
                        0f,
                        measure.length * playProgress.coerceAtMost(1f),
                        drawnPath,
                        true,
                    )
                    // Round caps soften both ends of the partial stroke.
                    drawPath(
                        path = drawnPath.asComposePath(),
                        color = content.copy(alpha = 0.85f),
                        style = Stroke(width = trackStrokePx, cap = StrokeCap.Round),
                    )
                }
            }
        }
        // This circle shows only while no artwork size is stored and fades over 90 ms each way.
        AnimatedVisibility(
            visible = artworkGeometry.size == Dp.Unspecified,
            enter = fadeIn(tween(90)),
            exit = fadeOut(tween(90)),
        ) {
            Canvas(modifier = Modifier.size(39.dp)) {
                // The circle is 39dp, matching the note tile, and is filled with the bar's text
                // colour.
                drawCircle(color = miniPlayerTextColor(barColor))
            }
        }
    }
}
