/*
 * Gives every list index a null content type; out-of-range indices throw.
 */
package plan.jiyiho.cn.melvo.ui.screens

internal class YtmQueueContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
