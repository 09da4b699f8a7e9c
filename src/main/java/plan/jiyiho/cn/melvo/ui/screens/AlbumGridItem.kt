package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import plan.jiyiho.cn.melvo.data.Album

private class AlbumGridItem(
    private val items: List<Album>,
    private val onOpenDetail: (kind: String, id: String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, i: Int) {
    val album = items[i]
    // Each card's click captures its own album, so a tap opens that album's id.
    AlbumCard(
        album = album,
        onClick = { this@AlbumGridItem.onOpenDetail("album", album.id) },
    )
  }
}
