package plan.jiyiho.cn.melvo.ui.screens

// Maps an index to the key of the item at that index
class ItemKeyLambda(
    private val key: (kotlin.Any?) -> kotlin.Any?,
    private val items: List<*>
) : (Int) -> kotlin.Any? {
    /**
     * p1 must be a valid index into items, or items[p1] throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): kotlin.Any? = key(items[p1])
}
