/*
 * Lays out one song in a list: a thumbnail slot, a title with an optional subtitle, a playing
 * indicator and caller-supplied trailing content. The thumbnail slot shows an animated check
 * circle while checked is non-null, otherwise a Cover or blank space. Animated state for the check
 * color, check scale and title color is computed once per row and read inside the layout.
 * PlayingBars draws three bars that bounce on separate infinite transitions, or rest static when
 * playback is not animating. SongRowSlot has an empty body.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Empty row content.
@Composable
fun RowScope.SongRowSlot() {
}

/**
 * Three small bars shown next to the playing row. When [animate] is set each bar
 * bounces on its own period and phase; otherwise they rest as a static, dimmed glyph.
 */
@Composable
private fun PlayingBars(animate: Boolean, color: Color) {
    Row(
        Modifier.height(14.dp),
        horizontalArrangement = Arrangement.spacedBy(2.5.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        if (animate) {
            // The periods (760, 980, 620 ms) and phase offsets are indexed per bar so the three
            // bars never move in step.
            val durations = intArrayOf(760, 980, 620)
            val phases = floatArrayOf(0f, 0.45f, 0.2f)
            for (i in 0 until 3) {
                // The loop count is fixed at 3, so these remembered transitions are called in the
                // same order on every composition.
                val transition = rememberInfiniteTransition(label = "bar$i")
                val progress by transition.animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec = infiniteRepeatable(tween(durations[i]), RepeatMode.Restart),
                    label = "bp$i",
                )
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .graphicsLayer {
                            // Scale from the bottom edge between 32% and 100% of the height.
                            scaleY = abs(sin((progress + phases[i]) * PI)).toFloat() * 0.68f + 0.32f
                            // Scaling about the bottom edge makes the bars grow upward, matching
                            // the Row's bottom alignment.
                            transformOrigin = TransformOrigin(0.5f, 1f)
                        }
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(color),
                )
            }
        } else {
            // The static glyph uses heights of 6, 10 and 6 dp at 55% alpha.
            for (i in 0 until 3) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height(if (i == 1) 10.dp else 6.dp)
                        .clip(RoundedCornerShape(1.5.dp))
                        .background(color.copy(alpha = 0.55f)),
                )
            }
        }
    }
}

@Composable
fun SongRow(
    title: String,
    sub: String,
    spec: CoverSpec?,
    modifier: Modifier = Modifier,
    playing: Boolean = false,
    animating: Boolean = false,
    checked: Boolean? = null, // null = not selecting; else selected state
    onClick: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    val p = LocalMelvoPalette.current

    // Both animations run even when checked is null, where they settle at divider and 0.
    val checkBg by animateColorAsState(
        targetValue = if (checked == true) p.accent else p.divider,
        animationSpec = tween(160), label = "rowCheckBg",
    )
    // A damping ratio below 1 makes the check overshoot as it pops in; when unchecked it shrinks
    // to scale 0.
    val checkScale by animateFloatAsState(
        targetValue = if (checked == true) 1f else 0f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 800f),
        label = "rowCheckScale",
    )
    val titleColor by animateColorAsState(
        targetValue = if (playing) p.onSurface else p.onSurface.copy(alpha = 0.88f),
        animationSpec = tween(160), label = "rowTitleColor",
    )
    // A null onLongClick leaves the row with only a plain click.
    Row(
        modifier
            .fillMaxWidth()
            .height(Dim.rowH)
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(Dim.thumb), contentAlignment = Alignment.Center) {
            // The crossfade keys on the nullable Boolean, so turning selection on or off swaps
            // cover and circle. Toggling between true and false also crossfades two circles while
            // checkBg and checkScale animate.
            Crossfade(
                targetState = checked,
                animationSpec = tween(160), label = "rowLeadingSwap",
            ) { selectedState ->
                if (selectedState != null) {
                    Box(
                        Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(checkBg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Outlined.Check, contentDescription = null,
                            modifier = Modifier
                                .size(15.dp)
                                .graphicsLayer { scaleX = checkScale; scaleY = checkScale },
                            tint = p.background,
                        )
                    }
                } else if (spec != null) {
                    Cover(spec, Modifier.size(Dim.thumb), cornerRadius = 10.dp)
                } else {
                    // The empty spacer keeps the text column aligned with rows that do show a
                    // cover.
                    Spacer(Modifier.size(Dim.thumb))
                }
            }
        }
        Spacer(Modifier.width(Dim.gapSm))
        // The weight gives the text column all leftover width, which pushes the indicator and
        // trailing content to the end.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                title,
                color = titleColor,
                style = if (playing) MvText.itemActive else MvText.item,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The subtitle line is dropped when empty, and the Row's fixed height keeps row
            // spacing the same either way.
            if (sub.isNotEmpty()) {
                Text(
                    sub,
                    color = p.secondary,
                    style = MvText.meta,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // playing controls whether the bars appear, and animating only chooses whether they move,
        // so a paused current song shows static bars.
        if (playing) {
            Spacer(Modifier.width(Dim.gapSm))
            PlayingBars(animate = animating, color = p.accent)
        }
        // This gap is added even when trailing draws nothing.
        Spacer(Modifier.width(Dim.gapSm))
        trailing()
    }
}
