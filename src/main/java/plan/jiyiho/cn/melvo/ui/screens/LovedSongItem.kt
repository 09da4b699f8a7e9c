package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.PlayerState
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

/**
 * Shows the song at index i of items; a click passes that same i as the start position in ids, so
 * ids must list the songs in the same order as items.
 */
@Composable
internal fun LazyItemScope.LovedSongItem(
    items: List<Song>,
    i: Int,
    onPlaySongs: (List<String>, Int, Boolean) -> Unit,
    ids: List<String>,
    songs: List<Song>,
    pal: MelvoPalette,
    ps: State<PlayerState>,
) {
    // Throws IndexOutOfBoundsException when i lies outside items.
    val s = items[i]
    // Reading ps.value here recomposes the row whenever player state changes. active matches only
    // the current song's id, while playing is the player's global flag, passed to every row.
    SongRow(
        s.name, MelvoStore.artistOf(s), MelvoStore.albumOf(s),
        Modifier.padding(horizontal = Dim.margin),
        active = s.id == ps.value.songId,
        playing = ps.value.playing,
        onClick = { onPlaySongs(ids, i, false) },
        trailing = { SongTrailing(s, pal) },
    )
    // Divider between rows, left out after the last song
    if (i < songs.lastIndex) Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Dim.margin)
            .height(1.dp)
            .background(pal.divider)
    )
}
