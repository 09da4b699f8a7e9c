/*
 * Turns an index into a content type by looking up the album in items and passing it to
 * contentType.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Album

private class AlbumItemContentType(
    private val contentType: Function1<Album, Any?>,
    private val items: List<Album>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? {
    val item = items[i]
    return contentType(item)
  }
}
