/*
 * Draws one row of a lazy folder list from the (folder name, count) pair at index i. The shared
 * prefix state and the folder name are joined into a full path. That path is both the key in the
 * shared selection set and the new prefix when the chevron is tapped. The checkmark and the
 * chevron each write to one of the two shared MutableState holders, so readers of those states
 * recompose. A count of zero or less dims the row and hides the count label.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

internal class ScanItemContent(
  private val items: List<Pair<String, Int>>,
  private val prefixDelegate: MutableState<String>,
  private val pal: MelvoPalette,
  private val selectedDelegate: MutableState<Set<String>>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val (f, count) = items[i]
    // An empty prefix means the storage root
    val full = prefixDelegate.value.ifEmpty { "/storage/emulated/0" } + "/" + f
    val isEmpty = count <= 0
    val checked = full in selectedDelegate.value
    // "/storage/emulated/0/Music/Pop" becomes "手机存储/Music/Pop"; a path not under that root is
    // appended unchanged after the label.
    val subtitleText = full.removePrefix("/storage/emulated/0/").let { "手机存储/$it" }

    Row(modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
      // Keyed on full so a reused row gets a lambda for its current path; the set is read at click
      // time, not captured at composition.
      val toggleSelection = remember(full) {
        {
          val selected = selectedDelegate.value
          // Assigns a new set instead of mutating, so the state write is observed and recomposes
          // readers.
          selectedDelegate.value = if (full in selected) selected - full else selected + full
        }
      }
      Box(modifier = Modifier.clickable(onClick = toggleSelection), contentAlignment = Alignment.TopStart) {
        CheckMark(checked)
      }
      Icon(imageVector = MvIcons.Outlined.folder, contentDescription = null, modifier = Modifier.size(24.dp), tint = if (isEmpty) pal.secondary.copy(alpha = 0.5f) else pal.onSurface)
      Column(modifier = Modifier.weight(1f).widthIn(min = 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = f, style = MvText.item, color = if (isEmpty) pal.secondary else pal.onSurface, maxLines = 1)
        Text(text = subtitleText, style = MvText.tiny, color = pal.secondary, maxLines = 1)
      }
      if (!isEmpty) { Text(text = "$count 首", style = MvText.meta, color = pal.secondary) }
      // Tapping the chevron makes this folder the prefix, so later rows join their names onto
      // full.
      val openFolder = remember(full) { { prefixDelegate.value = full } }
      Box(modifier = Modifier.clickable(onClick = openFolder).padding(8.dp), contentAlignment = Alignment.TopStart) {
        Icon(imageVector = MvIcons.Outlined.chevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = pal.secondary.copy(alpha = 0.5f))
      }
    }
  }
}
