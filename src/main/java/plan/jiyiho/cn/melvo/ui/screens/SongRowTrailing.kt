/*
 * Draws the trailing part of a song row: the duration text, then, outside selection mode, an
 * overflow button that reports this song's id through onMore.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

internal class SongRowTrailing(
    private val song: Song,
    private val pal: MelvoPalette,
    private val selMode: Boolean,
    private val onMore: (String) -> Unit
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The duration is shown in every mode, selection mode included; fmtDur turns durSec into
        // the displayed text.
        Text(fmtDur(song.durSec), color = pal.secondary, style = MvText.meta)
        // The overflow button is hidden while rows are being selected
        if (!selMode) {
            Spacer(Modifier.width(2.dp))
            // Keyed on onMore and song, so the same click lambda is reused across recompositions
            // until either one changes.
            val onClick: () -> Unit = remember(onMore, song) { { onMore(song.id) } }
            IconBtn(Icons.Outlined.MoreVert, pal.secondary, onClick, size = 40.dp, iconSize = 20.dp)
        }
    }
}
