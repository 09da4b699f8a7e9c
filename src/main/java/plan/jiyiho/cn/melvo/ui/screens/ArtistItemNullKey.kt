package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Artist

private class ArtistItemNullKey(
    private val items: List<Artist>,
) : Function1<Int, Void?> {
  override fun invoke(i: Int): Void? {
    // Reads the item (so the index is still checked) but gives no content type.
    items[i]
    // Null puts every artist row in the same content type.
    return null
  }
}
