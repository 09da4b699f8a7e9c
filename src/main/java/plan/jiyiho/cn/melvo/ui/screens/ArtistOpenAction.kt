/*
 * Calls onOpenDetail with kind "artist" and the artist's name, not an id, as the identifier.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Artist

private class ArtistOpenAction(
    private val onOpenDetail: (kind: String, id: String) -> Unit,
    private val artist: Artist,
) : Function0<Unit> {
  override fun invoke(): Unit = onOpenDetail("artist", artist.name)
}
