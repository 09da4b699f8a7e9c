/*
 * Adapts an (index, item) key lambda to take only the index, reading items[i].
 */
package plan.jiyiho.cn.melvo.ui.screens

@Suppress("FunctionName")
private class ItemKeyFunctionTwo(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
