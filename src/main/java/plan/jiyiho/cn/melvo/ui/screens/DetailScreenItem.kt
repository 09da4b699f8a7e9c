/*
 * Renders one entry of a lazy song list: it reads the song at the given index, gets its artist and
 * cover from MelvoStore, and marks the row as current when its id matches the player's song id.
 * Tapping the row passes the full id list, this row's index and the list title to onPlaySongs.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

// One song row of the detail list, followed by a divider unless it is the last song.
@Composable
private fun DetailScreenItem(scope: LazyItemScope, index: kotlin.Int, items: kotlin.collections.List<Song>, onPlaySongs: (kotlin.collections.List<kotlin.String>, kotlin.Int, kotlin.String) -> kotlin.Unit, ids: kotlin.collections.List<kotlin.String>, title: kotlin.String, songs: kotlin.collections.List<Song>, pal: MelvoPalette, ps: State<PlayerState>) {
	val current: kotlin.Boolean
	val playing: kotlin.Boolean
	val onClick: () -> kotlin.Unit
	// Throws if index is outside items.
	val song: Song = items.get(index)
	Column(modifier = Modifier.padding(horizontal = Dim.margin)) {
		val name: kotlin.String = song.name
		val artistOf: kotlin.String = MelvoStore.artistOf(song)
		// The cast fails at runtime if albumOf returns anything other than a CoverSpec.
		val albumOf: CoverSpec = MelvoStore.albumOf(song) as CoverSpec
		// Reading ps.value here makes this row recompose when the player state changes.
		current = song.id == ps.value.songId
		playing = ps.value.playing
		// Keyed on these four values, so the same click lambda is reused across recompositions
		// until one of them changes.
		onClick = remember(onPlaySongs, ids, index, title) { { onPlaySongs(ids, index, title) } }
		SongRow(name, artistOf, albumOf, current = current, playing = playing, onClick = onClick, trailing = {
			if (song.filecode != null && MelvoStore.isDownloaded(song.downloadId)) {
				IconDownloaded()
			}
		})
		// The bound comes from songs, not items: with three songs, rows 0 and 1 get a divider and
		// row 2 does not.
		if (index < songs.lastIndex) {
			Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(pal.divider))
		}
	}
}
