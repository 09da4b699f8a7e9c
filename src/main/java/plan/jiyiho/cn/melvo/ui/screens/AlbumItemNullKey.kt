package plan.jiyiho.cn.melvo.ui.screens

// Default content type: every album item shares the same (null) type.
private object AlbumItemNullKey : Function1<Any?, Void?> {
  /**
   * Receives the item itself, not an index, so no lookup happens.
   */
  override fun invoke(item: Any?): Nothing? = null
}
