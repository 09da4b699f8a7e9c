/*
 * Binds a long-press callback to one song, calling it with that song's id.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Song

internal class SongRowLongClick(
    private val onRowLongClick: (String) -> Unit,
    private val song: Song
) : () -> Unit {
    override fun invoke() {
        onRowLongClick(song.id)
    }
}
