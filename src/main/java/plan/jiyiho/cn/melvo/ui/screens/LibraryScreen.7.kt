package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Artist
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedSrc
import plan.jiyiho.cn.melvo.ui.motion.rememberMorphAnchor
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
private fun ArtistRow(artist: Artist, onClick: () -> Unit) {
    val c = LocalMelvoPalette.current
    val anchor = rememberMorphAnchor()
    // :! 共享元素:艺人封面与艺人名在点击时飞向目标页
    val artKey = MvShared.artistCover(artist.name); val nameKey = MvShared.artistTitle(artist.name)
    Row(Modifier.fillMaxWidth().height(Dim.rowH).then(anchor.track).clickable {
        // Order matters here: the row's anchor is armed and both shared elements are started
        // before onClick, so the transition exists before the target screen opens.
        anchor.arm()
        // :! 封面与标题作为并行的共享元素一同开始过渡,随后再执行点击回调
        MvShared.begin(
            MvShared.cover(artKey, 20.dp, 48.dp) { m -> Cover(artist, Modifier.fillMaxSize(), m) },
            MvShared.text(nameKey) { Text(artist.name, color = c.onSurface, style = MvText.playerTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
        onClick()
    }, verticalAlignment = Alignment.CenterVertically) {
        // Uses the same artKey and the same 20.dp corner as MvShared.cover, so the flying cover
        // starts with the thumbnail's shape.
        Cover(artist, mvSharedSrc(Modifier.size(Dim.thumb), artKey), 20.dp)
        Spacer(Modifier.width(Dim.gapSm))
        Text(artist.name, color = c.onSurface.copy(alpha = 0.88f), style = MvText.item, modifier = mvSharedSrc(Modifier.weight(1f), nameKey),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${artist.songIds.size} 首", color = c.secondary, style = MvText.meta)
    }
}

// 文件夹列表,数据经 MelvoStore.state 订阅
@Composable
private fun FoldersTab(modifier: Modifier, state: LazyListState, bottomPad: Dp, topPad: Dp, onOpen: (id: String, name: String) -> Unit) {
    val c = LocalMelvoPalette.current
    val snapshot by MelvoStore.state.collectAsState()
    LazyColumn(modifier.fillMaxWidth(), state, PaddingValues(start = Dim.margin, top = topPad, end = Dim.margin, bottom = bottomPad)) {
        val folders = snapshot.folders
        // key(fl.id) ties each remembered anchor to its folder rather than its position, so
        // reordering the list doesn't hand an armed anchor to another row.
        itemsIndexed(folders) { i, fl -> key(fl.id) {
            val flRowAnchor = rememberMorphAnchor()
            val flTrack = Modifier.then(flRowAnchor.track)
            val last = i == folders.lastIndex
            // An empty folder shows "尚无歌" instead of "0 首".
            FlRow(flTrack, fl.name, if (fl.songIds.isEmpty()) "尚无歌" else "${fl.songIds.size} 首", c.onSurface, c.secondary, last) { flRowAnchor.arm(); fl.id.let { onOpen(it, fl.name) } }
            }
        }
    }
}
