/*
 * Reads the item at idx, so a bad index throws, then returns null.
 */
package plan.jiyiho.cn.melvo.ui.screens

// itemsIndexed 的 contentType：取项后不分类型，恒为 null
private class QueueItemContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
