/*
 * Returns null for every valid index; an out-of-range index throws during the item lookup.
 */
package plan.jiyiho.cn.melvo.ui.screens

class IndexedContentTypeNone(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
