/*
 * Wraps playSongs as a function object taking ids, index and source.
 */
package plan.jiyiho.cn.melvo.ui

private object PlaySongsRef1 : (List<String>, Int, String) -> Unit {
  override fun invoke(
    ids: List<String>,
    index: Int,
    source: String,
  ) {
    playSongs(ids, index, source)
  }
}
