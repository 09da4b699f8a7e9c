/*
 * Turns a per-album content-type function into an index lookup that reads items[index].
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Album

internal class ArtistAlbumsContentType(
    private val contentType: (Album) -> Any?,
    private val items: List<Album>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
