/*
 * Draws one artist row in a search result list: a cover thumbnail, the artist name with query
 * matches styled by hlText using hitStyle, and the artist's song count. The instance holds the
 * list, the shared entrance progress, density, query and palette, and is invoked per index from a
 * lazy list. Each row fades and slides up after a delay staggered by its index.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Artist
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Suppress("FunctionName")
private class ArtistResultItem(
    private val items: List<Artist>,
    private val listProg: Animatable<Float, AnimationVector1D>,
    private val density: Density,
    private val ql: String,
    private val hitStyle: SpanStyle,
    private val pal: MelvoPalette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val artist = items[i]
        Row(
            Modifier
                .fillMaxWidth()
                .height(Dim.rowH)
                .padding(horizontal = Dim.margin)
                .graphicsLayer {
                    // Row i starts to show at progress 0.05 + 0.055·i and is opaque 0.4 later; for
                    // example, row 2 appears at 0.16 and is full at 0.56. Reading listProg inside
                    // graphicsLayer updates the layer as it animates without recomposing the row.
                    alpha = ((
                        listProg.value - 0.05f - i * 0.055f) / 0.4f
                        ).coerceIn(0f, 1f)
                    // Uses the same clamped fraction, so the row starts 8dp lower and reaches its
                    // place as it becomes opaque.
                    translationY = (
                        1f - ((
                            listProg.value - 0.05f - i * 0.055f) / 0.4f
                            ).coerceIn(0f, 1f)
                        ) * with(density) { 8.dp.toPx() }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Cover(artist, Modifier.size(Dim.thumb), 20.dp)
            Spacer(Modifier.width(Dim.gapSm))
            // The weight gives the name the leftover width so the count keeps its own, and a long
            // name is cut to one line with an ellipsis.
            Text(
                hlText(artist.name, ql, hitStyle),
                Modifier.weight(1f),
                style = MvText.item,
                color = pal.onSurface,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                artist.songIds.size.toString() + " 首",
                style = MvText.meta,
                color = pal.secondary,
            )
        }
    }
}
