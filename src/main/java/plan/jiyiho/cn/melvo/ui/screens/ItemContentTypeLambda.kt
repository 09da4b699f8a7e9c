package plan.jiyiho.cn.melvo.ui.screens

// Maps an index to the content type of the item at that index
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException; null items are passed to contentType
     * unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
