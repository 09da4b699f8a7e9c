/*
 * Draws one row of the recently added list. The row reads its song by position and marks it when
 * it is the player's current song. A click starts the whole added list from that same position.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.theme.Dim

/**
 * itemsIndexed 的条目内容：「最近添加」里的一行歌曲，点击从该位置开始播放。
 */
class SongItemContent(
    private val items: List<Song>,
    private val onPlaySongs: (List<String>, Int, String) -> Unit,
    private val addedIds: List<String>,
    private val ps: State<PlayerState>,
) {
    /**
     * i indexes both items and addedIds, so addedIds must hold the same songs in the same order
     * for a click to start this row's song. The click handler is rebuilt only when onPlaySongs,
     * addedIds or i changes.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        val al = MelvoStore.albumOf(s)
        // ps.value is read during composition, so rows recompose on player changes. animating is
        // player-wide; only playing (SongRow's current-song flag) ties it to this song.
        SongRow(
            title = s.name,
            sub = MelvoStore.artistOf(s) + " · " + al.name,
            spec = al,
            modifier = Modifier.padding(horizontal = Dim.margin),
            playing = ps.value.songId == s.id,
            animating = ps.value.playing,
            onClick = remember(onPlaySongs, addedIds, i) { { onPlaySongs(addedIds, i, "最近添加") } },
        )
    }
}
