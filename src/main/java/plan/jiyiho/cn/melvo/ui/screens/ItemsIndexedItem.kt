/*
 * Draws one queue entry as a SongRow. The item at the index is treated as a song id and looked up
 * in MelvoStore. The row is highlighted when its index equals the player's queueIndex. Its click,
 * long-click and close-button handlers share the showQueue, moveRow and moveSheet states.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette

class ItemsIndexedItem(
  private val items: List<Any?>,
  private val ps: State<PlayerState>,
  private val showQueue: MutableState<Boolean>,
  private val moveRow: MutableState<Int>,
  private val moveSheet: MutableState<Boolean>,
  private val pal: MelvoPalette,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    // A non-String item throws ClassCastException here.
    val id = items[index] as String
    // An id with no stored song draws nothing at this index.
    val s = MelvoStore.song(id) ?: return@invoke
    SongRow(
      s.name,
      MelvoStore.artistOf(s),
      MelvoStore.albumOf(s),
      playing = index == ps.value.queueIndex,
      animating = ps.value.playing,
      onClick = remember(index) { PlayIndexAndClose(index, showQueue) },
      onLongClick = remember(index) { MoveRowAndOpenSheet(index, moveRow, moveSheet, showQueue) },
    ) {
      IconBtn(Icons.Outlined.Close, pal.secondary, remember(index) { RemoveQueueItem(index) }, size = 44.dp, iconSize = Dim.iconSm)
    }
  }
}
