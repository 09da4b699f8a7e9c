/*
 * Turns an index into a key by looking up the album in items and applying key to it.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Album

private class AlbumItemKey(
    private val key: Function1<Album, Any?>,
    private val items: List<Album>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? {
    val item = items[i]
    return key(item)
  }
}
