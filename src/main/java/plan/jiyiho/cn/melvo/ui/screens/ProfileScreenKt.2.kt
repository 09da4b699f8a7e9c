package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.collections.chunked
import kotlin.math.roundToInt
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
private fun FocusNumber(value: Int) {
    val c = LocalMelvoPalette.current
    val motion = rememberMotionEnabled()
    // Starts at 0, so the first showing counts up from zero.
    val anim = remember { Animatable(0f) }
    // A new value or motion setting cancels the running animation. The next one starts from the
    // number on screen.
    LaunchedEffect(value, motion) {
        if (motion) {
            anim.animateTo(
                value.toFloat(),
                animationSpec = tween(520, easing = CubicBezierEasing(0.33f, 1.0f, 0.68f, 1.0f)),
            )
        } else {
            anim.snapTo(value.toFloat())
        }
    }
    val v = anim.value.roundToInt()
    // Tabular digits keep widths equal, so the text doesn't shift while counting.
    Text(
        text = v.toString(),
        color = c.onSurface,
        maxLines = 1,
        style = MvText.hero.copy(fontFeatureSettings = "tnum"),
    )
}

@Composable
private fun CoverTiles(covers: List<Album>) {
    val motion = rememberMotionEnabled()
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An odd count leaves one tile in the last row. rIdx * 2 + cIdx is the album's index in
        // covers, so row 1, column 1 gives 3.
        val rows = covers.chunked(2)
        rows.forEachIndexed { rIdx, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { cIdx, c ->
                    // Tiles cascade in grid order: two per row.
                    TileIn(rIdx * 2 + cIdx, motion) {
                        Cover(c, Modifier.size(28.dp), cornerRadius = 8.dp)
                    }
                }
            }
        }
    }
}
