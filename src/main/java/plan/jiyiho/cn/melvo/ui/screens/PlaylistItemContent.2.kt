package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.PlayerState
import plan.jiyiho.cn.melvo.data.Playlist
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 歌单歌曲的行内容：歌曲行（时长 + 更多按钮），非末行下加分隔线。 */
private class PlaylistItemContent(
    private val items: List<String>,
    private val onPlaySongs: (List<String>, Int, String?) -> Unit,
    private val ids: List<String>,
    private val pl: Playlist,
    private val pal: MelvoPalette,
    private val ps: State<PlayerState>,
    private val rowSheetIdx: MutableState<Int?>,
    private val rowSheetOpen: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val s = items[i]
        // If the store has no song for this id, the row draws nothing, not even its divider.
        val m = MelvoStore.song(s) ?: return
            val idx = i
            // Clicking plays the whole ids list from this row's index under the playlist name; the
            // more button sets the index before opening the sheet.
            SongRow(title = m.name, artist = MelvoStore.artistOf(m), album = MelvoStore.albumOf(m), current = m.id == ps.value.songId, playing = ps.value.playing, onClick = { onPlaySongs(ids, idx, pl.name) },
                trailing = {
                    Text(fmtDur(m.durSec), color = pal.secondary, style = MvText.meta)
                    Spacer(Modifier.width(2.dp))
                    IconBtn(Icons.Outlined.MoreVert, pal.secondary, { rowSheetIdx.value = idx; rowSheetOpen.value = true }, size = 40.dp, iconSize = 20.dp)
                })
            // The divider is skipped only at the last index of ids, so a single-song list shows
            // none.
            if (i < ids.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider))
    }
}
