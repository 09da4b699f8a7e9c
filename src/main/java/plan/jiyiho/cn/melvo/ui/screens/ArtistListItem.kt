package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Artist
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

private class ArtistListItem(
    private val items: List<Artist>,
    private val onOpenDetail: (kind: String, id: String) -> Unit,
    private val artists: List<Artist>,
    private val pal: MelvoPalette,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val artist = items[i]
    ArtistRow(
        artist = artist,
        onClick = { this@ArtistListItem.onOpenDetail("artist", artist.name) },
    )
    // A divider follows every row except the last, so n artists give n-1 dividers. For example, 3
    // artists give dividers under rows 0 and 1, and none give none. The bound comes from artists.
    if (i < artists.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider))
  }
}
