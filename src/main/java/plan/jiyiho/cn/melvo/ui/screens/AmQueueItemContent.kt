package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MvText

@OptIn(ExperimentalFoundationApi::class)
private class AmQueueItemContent(
    private val items: List<String>,
    private val ps: PlayerState,
    private val onMoveRow: (Int) -> Unit,
    private val fg: Color,
    private val fgSub: Color,
) {
    /** 队列中的一行：封面、歌名、歌手、时长；当前播放行额外显示进度条。 */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s: String = items[i]
        // An id the store cannot resolve makes this row emit nothing at all.
        val song = MelvoStore.song(s) ?: return
        val album = MelvoStore.albumOf(song)
        // The current row is matched by queue position, not by id, so with duplicate ids only the
        // row at ps.index is highlighted.
        val current = i == ps.index
        // 播放进度，仅当前行计算
        val frac =
            if (current && song.durSec > 0) (ps.posSec / song.durSec).coerceIn(0f, 1f) else 0f
        // Keyed on the index and the callback so that a row reused after a reorder never acts on
        // its old position.
        val onLongClick = remember(onMoveRow, i) { AmQueueRowClick(onMoveRow, i) }
        val onClick = remember(i) { AmQueueRowLongClick(i) }
        Row(Modifier.fillMaxWidth().height(72.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = Dim.margin),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Cover(album, Modifier.size(52.dp), cornerRadius = 7.dp)
            // Weight takes the leftover width, keeping the duration text visible while long names
            // are cut with an ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(song.name, style = MvText.title,
                    color = if (current) fg else fg.copy(alpha = 0.86f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text(MelvoStore.artistOf(song), style = MvText.playerArtist, color = fgSub,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (current) {
                    Spacer(Modifier.height(7.dp))
                    // Example: posSec 90 and durSec 180 give 0.5. A zero duration gives 0, and a
                    // position past the end is clamped to 1.
                    AmRowProgress(frac, fg)
                }
            }
            Text(fmtDur(song.durSec), style = MvText.playerArtist, color = fgSub)
        }
    }
}
