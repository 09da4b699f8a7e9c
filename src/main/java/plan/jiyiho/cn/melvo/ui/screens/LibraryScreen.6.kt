package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedSrc
import plan.jiyiho.cn.melvo.ui.motion.rememberMorphAnchor
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
private fun AlbumCard(album: Album, onClick: () -> Unit) {
    val p = LocalMelvoPalette.current
    // 专辑封面作为 morph 锚点
    val anchor = rememberMorphAnchor()
    // These keys also go to mvSharedSrc below; begin must get the same keys, or the card cannot
    // pair with its overlay.
    val coverUrl = MvShared.albumCover(album.id)
    val titleKey = MvShared.albumTitle(album.id)
    Column(
        modifier = Modifier
            .then(anchor.track)
            .clickable {
                // Order matters: arm the anchor, register the shared cover and title, then call
                // onClick, so navigation starts only after the transition elements exist.
                anchor.arm()
                MvShared.begin(
                    MvShared.cover(coverUrl, 14.dp, 18.dp) { radius ->
                        Cover(album, Modifier.fillMaxSize(), radius)
                    },
                    MvShared.text(titleKey) {
                        Text(
                            album.name,
                            style = MvText.playerTitle,
                            color = p.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
                onClick()
            },
    ) {
        Cover(album, Modifier.fillMaxWidth().aspectRatio(1f).mvSharedSrc(coverUrl), 14.dp)
        Spacer(Modifier.height(8.dp))
        Text(
            album.name,
            style = MvText.item,
            color = p.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.mvSharedSrc(titleKey),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            "${album.artist} · ${album.tracks} 首",
            style = MvText.meta,
            color = p.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun ArtistsTab(
    modifier: Modifier,
    listState: LazyListState,
    bottomPad: Dp,
    topPad: Dp,
    onAction: (String, String) -> Unit,
) {
    val p = LocalMelvoPalette.current
    // remember without keys keeps the first list it reads, so a later reassignment of
    // MelvoStore.artists does not show here until this leaves composition.
    val artists = remember { MelvoStore.artists }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(start = Dim.margin, top = topPad, end = Dim.margin, bottom = bottomPad),
    ) {
        itemsIndexed(artists) { _, a ->
            ArtistRow(a, p) {
                onAction(a.id, a.name)
            }
        }
    }
}
