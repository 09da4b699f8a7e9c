package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 本地曲库统计卡片：歌曲数、专辑数、播放次数，有专辑时附带封面。 */
@Composable
private fun StatsCard(list: List<Album>, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    // Collecting the store state makes the card recompose whenever songs, albums or plays change.
    val state by MelvoStore.state.collectAsState()
    // Totals plays across every song in the store, not just the albums in list, so the count
    // matches the song total shown beside it.
    val plays = state.songs.sumOf { it.plays }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dim.cardRadius))
            .background(p.surface)
            .border(1.dp, p.divider, RoundedCornerShape(Dim.cardRadius))
    ) {
        // The layout depends on the list passed in, not on the store's albums, so an empty list
        // drops the covers even when albums exist.
        if (list.isEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 无封面时，数字与统计文字并排显示。
                FocusNumber(state.songs.size)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("本地歌曲", color = p.onSurface, style = MvText.item)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "${state.albums.size} 专辑 · ${MelvoStore.artists.size} 歌手 · $plays 次播放",
                        color = p.secondary, style = MvText.caption,
                    )
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight lets the text take whatever width is left after the cover tiles, so a
                // long caption is cut with an ellipsis instead of pushing the covers out.
                Column(Modifier.weight(1f)) {
                    FocusNumber(state.songs.size)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "本地歌曲 · ${state.albums.size} 专辑 · $plays 次播放",
                        color = p.secondary,
                        style = MvText.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(12.dp))
                CoverTiles(list)
            }
        }
    }
}
