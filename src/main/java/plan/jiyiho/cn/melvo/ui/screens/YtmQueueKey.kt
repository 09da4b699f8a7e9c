/*
 * Builds each index's key by passing the index and its item to key.
 */
package plan.jiyiho.cn.melvo.ui.screens

internal class YtmQueueKey<T>(private val items: List<T>, private val key: (Int, T) -> Any) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
