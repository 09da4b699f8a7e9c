package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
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
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * Renders one queue row; the position i, not the song id, drives highlighting, tapping and moving.
 */
class YtmQueueItemContent(
    private val items: List<String>,
    private val state: PlayerState,
    private val onMoveRow: (Int) -> Unit,
    private val fgSub: Color,
    private val fg: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, otherwise this throws.
        val s = items[i]
        // An id with no stored song emits no row at all, so the list shows a gap-free skip.
        MelvoStore.song(s)?.let { track ->
            val album = MelvoStore.albumOf(track)
            // Compared by position, so a song queued twice highlights only the playing copy.
            val isCur = i == state.index
            Row(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onLongClick = remember(onMoveRow, i) { { onMoveRow(i) } }, onClick = remember(i) { { BridgeScope.playIndex(i) } }).padding(horizontal = Dim.margin, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box {
                    Cover(album, Modifier.size(48.dp), cornerRadius = 6.dp)
                    if (isCur) Icon(
                        MvIcons.Outlined.graphicEq, contentDescription = null,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(2.dp)
                            .size(13.dp), tint = Color(0xFF8FD19E)
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text the leftover width, keeping the drag handle at the
                // end.
                Column(Modifier.weight(1f)) {
                    Text(
                        track.name,
                        color = if (isCur) Color(0xFF8FD19E) else fg,
                        style = MvText.item,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "${MelvoStore.artistOf(track)} · ${fmtDur(track.durSec)}",
                        color = fgSub,
                        style = MvText.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The handle has no handler of its own; moving starts from a long press anywhere
                // on the row.
                Icon(MvIcons.Outlined.dragHandle, contentDescription = null, Modifier.size(20.dp), tint = fgSub)
            }
        }
    }
}
