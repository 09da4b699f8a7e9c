/*
 * Builds a key for an index by passing that index and items[index] to key.
 */
package plan.jiyiho.cn.melvo.ui.screens

class IndexedKeyAt(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
