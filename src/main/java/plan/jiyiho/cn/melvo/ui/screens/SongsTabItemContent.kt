package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

/**
 * Renders one entry of a lazy list where each entry is a chunk of songs laid out side by side.
 */
private class SongsTabItemContent(
    private val items: List<List<Song>>,
    private val selectionMode: Boolean,
    private val playingId: String?,
    private val selected: Set<String>,
    private val onRowClick: (Song) -> Unit,
    private val onRowLongClick: (Song) -> Unit,
    private val rows: List<Song>,
    private val palette: MelvoPalette,
    private val onMore: (Song) -> Unit,
) {
    // 一行放若干等宽列，不补空柱。
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items; an empty chunk yields an empty row.
        val chunk = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Spacers go only between columns, so a chunk of 3 songs gets 2 gaps of 24dp.
            chunk.forEachIndexed { i, song ->
                if (i > 0) Spacer(Modifier.width(24.dp))
                // With no padding columns, a short chunk of 2 songs splits the full width in half
                // (minus one gap).
                Column(modifier = Modifier.weight(1f)) {
                    // The playing highlight is off in selection mode, and selected stays null
                    // outside it.
                    SongRow(
                        name = song.name,
                        meta = MelvoStore.artistOf(song) + " · " + MelvoStore.albumOf(song).name,
                        cover = MelvoStore.albumOf(song),
                        isPlaying = !selectionMode && song.id == playingId,
                        selected = if (selectionMode) song.id in selected else null,
                        onClick = remember(onRowClick, song) {
                            {
                                // Remembered per callback and song, so the same lambda is reused
                                // until either changes.
                                onRowClick(song)
                            }
                        },
                        onLongClick = remember(onRowLongClick, song) {
                            {
                                onRowLongClick(song)
                            }
                        },
                        trailing = {
                            SongRowTrailing(song, palette, selectionMode, onMore)
                        }
                    )
                    // Compares the chunk index with rows.lastIndex, so every column in one chunk
                    // makes the same divider choice.
                    if (index < rows.lastIndex) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.divider))
                    }
                }
            }
        }
    }
}
