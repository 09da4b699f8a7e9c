package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
private fun SelBar(n: Int, onClose: () -> Unit, onPlay: () -> Unit, onFav: () -> Unit, onAdd: () -> Unit) {
    val p = LocalMelvoPalette.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("$n", color = p.onSurface, style = MvText.itemActive)
        Spacer(Modifier.width(Dim.gapSm))
        IconBtn(Icons.Outlined.Close, p.secondary, onClose, size = 40.dp, iconSize = Dim.iconSm)
        Spacer(Modifier.weight(1f))
        IconBtn(Icons.Outlined.PlayArrow, p.onSurface, onPlay)
        IconBtn(Icons.Outlined.FavoriteBorder, p.onSurface, onFav)
        IconBtn(Icons.Outlined.Add, p.onSurface, onAdd)
    }
}

// Strip the shared storage root and join the path levels with " / ".
internal fun friendlyPath(p: String): String =
    p.removePrefix("/storage/emulated/0").trim('/')
        .takeIf { it.isNotEmpty() }?.split('/')?.joinToString(" / ") ?: ""

@Composable
private fun SongsTab(
    modifier: Modifier, songs: List<Song>, playing: List<String>, bottomPad: Dp, topPad: Dp,
    selecting: Boolean, selected: Set<String>, playingId: String, listState: LazyListState,
    onOpenPlayback: (String) -> Unit, onToggleSelect: (String) -> Unit, onToggleFav: (String) -> Unit,
) {
    val P = LocalMelvoPalette.current
    val window = rememberMvWindow()
    // Wide layout packs two songs per row; select mode keeps one song per row.
    val rows: List<List<Song>> = if (window.wideContent && !selecting) songs.chunked(2) else songs.map { listOf(it) }
    LazyColumn(modifier.fillMaxWidth(), listState,
        contentPadding = PaddingValues(
            start = if (window.wideContent) 32.dp else Dim.margin, top = topPad,
            end = if (window.wideContent) 32.dp else Dim.margin, bottom = bottomPad)) {
        itemsIndexed(rows) { r, _ ->
            Row {
                rows[r].forEachIndexed { i, s ->
                    SongRow(Modifier.weight(1f), song = s,
                        selectMode = selecting, selected = s.uri in selected,
                        onClick = {
                            if (selecting) onToggleSelect(s.uri)
                            else onOpenPlayback(s.uri)
                        },
                        onLongClick = { if (!selecting) onToggleSelect(s.uri) },
                        isActive = s.uri == playingId,
                        onToggleFav = { onToggleFav(s.uri) })
                    // Hairline between the two packed columns.
                    if (i == 0 && rows[r].size > 1) {
                        VerticalDivider(Modifier.padding(vertical = 14.dp),
                            thickness = Dim.rule, color = P.outline)
                    }
                }
            }
            Divider()
        }
    }
}

@Composable
private fun AlbumsTab(
    modifier: Modifier,
    gridState: LazyGridState,
    bottomPad: Dp, topPad: Dp,
    onOpenAlbum: (String, String) -> Unit
) {
    val s by MelvoStore.state.collectAsState()
    LazyVerticalGrid(GridCells.Fixed(rememberMvWindow().gridColumns), modifier.fillMaxWidth().padding(horizontal = Dim.margin), state = gridState,
        contentPadding = PaddingValues(top = topPad, bottom = bottomPad), verticalArrangement = Arrangement.spacedBy(Dim.gapLg),
        horizontalArrangement = Arrangement.spacedBy(Dim.gap)) {
        items(s.albums) { a -> AlbumTile(a) { onOpenAlbum(a.id, a.name) } }
    }
}
