/*
 * Turns a per-album key function into an index lookup; index must lie within items.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Album

internal class ArtistAlbumsKey(
    private val key: (Album) -> Any,
    private val items: List<Album>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
