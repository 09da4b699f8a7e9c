/*
 * Gives every index a null content type, reading items[index] first so an out-of-range index
 * throws.
 */
package plan.jiyiho.cn.melvo.ui.screens

class ItemsIndexedContentType(
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = null.also { items[index] }
}
