package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Song

internal class SongItemContentType(private val items: List<Song>): (Int) -> Any? {
  // All items share the same (null) content type.
  public override operator fun invoke(index: Int): Any? {
    // Throws for an out-of-range index, like the key and content lookups.
    items[index]
    return null
  }
}
