package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.Playlist
import plan.jiyiho.cn.melvo.ui.adaptive.MvWindowInfo
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedSrc
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * The Home playlist rail item at [index]: a square cover tile over a one-line
 * title, each tagged with the playlist's shared cover and title keys.
 */
private class PlaylistItemContent(
    private val items: List<Playlist>,
    private val winInfo: MvWindowInfo,
    private val palette: MelvoPalette,
    private val onOpenPlaylist: (Playlist) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; otherwise this throws.
        val p = items[index]
        // Both keys come only from the playlist id, so items sharing an id share keys.
        val coverKey = MvShared.playlistCover(p.id)
        val titleKey = MvShared.playlistTitle(p.id)
        // One size drives both the column width and the cover, so the tile stays square (108dp
        // wide, 84dp otherwise) and the title is limited to the same width.
        val tile = if (winInfo.wideContent) 108.dp else 84.dp
        // The clip comes before clickable so the press ripple stays inside the rounded corners
        // instead of filling the square bounds.
        Column(
            Modifier
                .width(tile)
                .clip(RoundedCornerShape(Dim.coverRadius))
                .clickable { playlistOpen(coverKey, titleKey, onOpenPlaylist, p, palette) },
        ) {
            Cover(p, radius = Dim.coverRadius, modifier = Modifier.size(tile).mvSharedSrc(coverKey))
            Spacer(Modifier.height(6.dp))
            Text(
                p.name,
                color = palette.onSurface,
                style = MvText.item.copy(fontSize = 12.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.mvSharedSrc(titleKey),
            )
        }
    }
}
