package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Song

internal class SongItemKey(private val key: (Int, Song) -> Any, private val items: List<Song>): (Int) -> Any {
  /**
   * The caller's key gets the index and the song; keys must be unique.
   */
  public override operator fun invoke(index: Int): Any = key(index, items[index])
}
