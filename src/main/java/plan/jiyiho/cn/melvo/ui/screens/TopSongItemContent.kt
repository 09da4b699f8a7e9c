/*
 * Renders one card in a horizontal lazy list of top songs, showing a square album cover, the song
 * name and its play count. The list, window info, palette and play callback are fixed when the
 * object is built. The lazy list then calls invoke once per index. Tapping a card passes topIds
 * and that index to onPlaySongs, so each position in items must match the same position in topIds.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.adaptive.MvWindowInfo
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

internal class TopSongItemContent(private val items: List<Song>,
    private val win: MvWindowInfo,
    private val pal: MelvoPalette,
    private val onPlaySongs: (List<String>, Int, String?) -> Unit,
    private val topIds: List<String>) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int): Unit {
    // Throws if index is outside items.
    val song = items[index]
    val album = MelvoStore.albumOf(song)
    // Width is 136dp when wideContent is set, else 104dp. Clipping comes before background so the
    // fill takes the rounded shape. Indication is null, so there is no ripple. The click lambda is
    // remembered on onPlaySongs, topIds and index, and is rebuilt only when one of them changes.
    Column(modifier = Modifier.width(if (win.wideContent) 136.dp else 104.dp).clip(RoundedCornerShape(15.dp)).background(pal.surface).border(1.dp, pal.divider, RoundedCornerShape(15.dp)).padding(8.dp).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = remember(onPlaySongs, topIds, index) { { onPlaySongs(topIds, index, null) } }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // aspectRatio(1f) keeps the cover square at the card's inner width.
      Cover(album, Modifier.fillMaxWidth().aspectRatio(1f), 10.dp)
      Spacer(modifier = Modifier.height(7.dp))
      Text(text = song.name, color = pal.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MvText.item.copy(fontSize = 12.5.sp))
      // Play count with a fixed suffix, drawn in the accent color.
      Text(text = "${song.plays} 次", overflow = TextOverflow.Ellipsis, maxLines = 1, style = MvText.meta.copy(color = pal.accent, fontSize = 11.sp))
    }
  }
}
