package plan.jiyiho.cn.melvo.ui.screens

// Maps an index to the key of the item at that index
class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
