/*
 * Builds a lazy-list key by passing the index and items[index] to key.
 */
package plan.jiyiho.cn.melvo.ui.screens

class ItemsIndexedKey2(
  private val key: (index: Int, item: Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key(index, items[index])
}
