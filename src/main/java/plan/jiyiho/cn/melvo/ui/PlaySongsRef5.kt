package plan.jiyiho.cn.melvo.ui

/**
 * Stateless singleton passing all three arguments to playSongs unchanged.
 */
private object PlaySongsRef5 : (List<String>, Int, String) -> Unit {
  override fun invoke(
    p1: List<String>,
    p2: Int,
    p3: String,
  ) {
    playSongs(p1, p2, p3)
  }
}
