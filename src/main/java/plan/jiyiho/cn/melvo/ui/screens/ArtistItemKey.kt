/*
 * Turns an index into a key, passing both the index and the artist found there to key.
 */
package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Artist

private class ArtistItemKey(
    private val key: Function2<Int, Artist, Any?>,
    private val items: List<Artist>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? {
    val item = items[i]
    return key(i, item)
  }
}
