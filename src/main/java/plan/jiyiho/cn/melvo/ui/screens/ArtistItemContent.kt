package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * One artist tile in the loved-artists row: cover, spacer and centered name.
 */
class ArtistItemContent(
    private val items: List<LovedArtist>,
    private val onOpen: (String) -> Unit,
    private val palette: MelvoPalette
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val artist = items[index]
        // Keyed on both onOpen and artist, so a new callback or a different artist at this index
        // rebuilds the action instead of reusing a stale one.
        val onOpenArtist = remember(onOpen, artist) { ArtistOpenAction(onOpen, artist) }
        // The 84.dp tile leaves 6.dp on each side of the 72.dp cover.
        Column(
            modifier = Modifier
                .width(84.dp)
                .clickable(onClick = onOpenArtist),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Cover(artist.cover, Modifier.size(72.dp), 36.dp)
            Spacer(Modifier.height(8.dp))
            // Capping names at two lines with an ellipsis bounds the tile height.
            Text(
                artist.name,
                style = MvText.caption,
                color = palette.onSurface.copy(alpha = 0.86f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
        }
    }
}
