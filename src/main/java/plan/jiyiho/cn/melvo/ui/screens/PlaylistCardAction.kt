package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Playlist
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * 点歌单封面：先启动封面与标题的共享过渡，再打开歌单详情。
 */
class PlaylistCardAction(
    private val coverId: String,
    private val titleId: String,
    private val onOpenPlaylist: (String) -> Unit,
    private val pl: Playlist,
    private val pal: MelvoPalette,
) : () -> Unit {
    override fun invoke() {
        // Order matters: the shared transition for cover and title is started before
        // onOpenPlaylist opens the detail screen.
        MvShared.begin(
            MvShared.cover(coverId, Dim.coverRadius, 18.dp) { m -> Cover(pl, Modifier.fillMaxSize(), m) },
            MvShared.text(titleId) {
                // The title is limited to one line with an ellipsis, so a long playlist name never
                // wraps.
                Text(pl.name, color = pal.onSurface, style = MvText.playerTitle,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
        )
        // Only pl.id is handed on, not the Playlist itself.
        onOpenPlaylist(pl.id)
    }
}
