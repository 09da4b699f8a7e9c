/*
 * Builds a key from both the position and the element found at items[index].
 */
package plan.jiyiho.cn.melvo.ui.screens

internal class DetailIndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
