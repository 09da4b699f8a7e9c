package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtMost
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

// Lyric list drawn inside the stage box; its top and bottom edges fade out through a DstIn gradient mask.
@Composable
private fun BoxWithConstraintsScope.LyricStageContent(
    density: Density,
    listState: LazyListState,
    lines: List<LyricLine>,
    loading: Boolean,
    emptyProgress: Float,
    onSeekLyric: (Long) -> Unit,
    activeIndex: Int,
    palette: MelvoPalette,
    playbackPositionMs: MutableIntState,
    queriedContrastColor: Boolean,
    minimumContrastRatio: MutableIntState,
    highestBrightnessLevel: MutableFloatState,
    secondaryLevel: MutableFloatState,
) {
    val listViewportHeight = constraints.maxHeight
    val gradientModifier = Modifier
        .fillMaxSize()
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithCache {
            // 72dp of fade at each edge, expressed as a fraction of the height. For example, 144px
            // over 600px gives 0.24. The cap of 0.44 keeps 0.44 × 1.12 ≈ 0.493 below 0.5, so the
            // top and bottom stops never cross and stay in ascending order.
            val fadeRatio = (72.dp.toPx() / size.height).coerceAtMost(0.44f)
            val gradient = Brush.verticalGradient(
                colorStops = *arrayOf(
                    0f to Color.White.copy(alpha = 0f),
                    fadeRatio * 0.30f to Color.White.copy(alpha = 0.12f),
                    fadeRatio * 0.65f to Color.White.copy(alpha = 0.58f),
                    fadeRatio to Color.White.copy(alpha = 0.90f),
                    fadeRatio * 1.12f to Color.White.copy(alpha = 1f),
                    1f - fadeRatio * 1.12f to Color.White.copy(alpha = 1f),
                    1f - fadeRatio to Color.White.copy(alpha = 0.90f),
                    1f - fadeRatio * 0.65f to Color.White.copy(alpha = 0.58f),
                    1f - fadeRatio * 0.30f to Color.White.copy(alpha = 0.12f),
                    1f to Color.White.copy(alpha = 0f),
                ),
            )
            // The content must be drawn first; DstIn then keeps it only where the gradient is
            // opaque.
            onDrawWithContent {
                drawContent()
                drawRect(
                    brush = gradient,
                    blendMode = BlendMode.DstIn,
                )
            }
        }
    // Vertical padding of viewport height / 2.5 (400px for a 1000px viewport) lets the first and
    // last lines scroll near the middle.
    val contentPadding = PaddingValues(
        horizontal = 24.dp,
        vertical = with(density) { (listViewportHeight / 2.5f).toDp() },
    )
    // The lambda is rebuilt only when a listed key changes; the state holders are passed as
    // objects and read inside each item.
    val listContent = remember<LazyListScope.() -> Unit>(
        lines,
        loading,
        emptyProgress,
        onSeekLyric,
        activeIndex,
        palette,
    ) {
        {
            itemsIndexed(lines) { index, line ->
                LyricLineItem(
                    index = index,
                    line = line,
                    lines = lines,
                    playbackPositionMs = playbackPositionMs,
                    loading = loading,
                    emptyProgress = emptyProgress,
                    onSeekLyric = onSeekLyric,
                    queriedContrastColor = queriedContrastColor,
                    minimumContrastRatio = minimumContrastRatio,
                    activeIndex = activeIndex,
                    palette = palette,
                    highestBrightnessLevel = highestBrightnessLevel,
                    secondaryLevel = secondaryLevel,
                )
            }
        }
    }
    LazyColumn(
        modifier = gradientModifier,
        state = listState,
        contentPadding = contentPadding,
        content = listContent,
    )
}
