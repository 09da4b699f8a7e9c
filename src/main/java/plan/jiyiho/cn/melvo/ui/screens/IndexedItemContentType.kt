/*
 * Content-type lambda for indexed lists that reports null for every index.
 */
package plan.jiyiho.cn.melvo.ui.screens

class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }

}
