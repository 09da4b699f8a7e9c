/*
 * A no-argument callback that calls onOpenDetail with kind "album" and this album's id.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Album

private class AlbumOpenAction(
    private val onOpenDetail: (kind: String, id: String) -> Unit,
    private val album: Album,
) : Function0<Unit> {
  override fun invoke(): Unit = onOpenDetail("album", album.id)
}
