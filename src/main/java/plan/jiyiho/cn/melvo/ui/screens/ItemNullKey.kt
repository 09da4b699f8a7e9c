package plan.jiyiho.cn.melvo.ui.screens

// Returns null for any item
object ItemNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so even non-null items map to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
