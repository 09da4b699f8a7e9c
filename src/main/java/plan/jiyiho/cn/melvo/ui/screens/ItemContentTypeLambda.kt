package plan.jiyiho.cn.melvo.ui.screens

// Maps an index to the content type of the item at that index
class ItemContentTypeLambda(
    private val contentType: (kotlin.Any?) -> kotlin.Any?,
    private val items: List<*>
) : (Int) -> kotlin.Any? {
    /**
     * An out-of-range p1 throws IndexOutOfBoundsException; null items are passed to contentType
     * unchanged.
     */
    override fun invoke(p1: Int): kotlin.Any? = contentType(items[p1])
}
