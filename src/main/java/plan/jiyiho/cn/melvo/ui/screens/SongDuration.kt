/*
 * Draws a song's duration, formatted by fmtDur from durSec, in one of two styles.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

internal class SongDuration(
    private val song: Song,
    private val pal: MelvoPalette,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // This form colours the text with the palette's secondary colour.
        Text(fmtDur(song.durSec), color = pal.secondary, style = MvText.meta)
    }

    /**
     * As a RowScope extension, this form colours the text with onSurface at 70% alpha instead of
     * secondary.
     */
    @Composable
    fun RowScope.Show() {
        Text(
            fmtDur(song.durSec),
            style = MvText.meta,
            color = pal.onSurface.copy(alpha = 0.7f)
        )
    }
}
