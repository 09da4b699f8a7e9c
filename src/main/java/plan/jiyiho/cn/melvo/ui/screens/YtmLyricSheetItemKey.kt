/*
 * Turns an index into a key by passing that index and its list item to key.
 */
package plan.jiyiho.cn.melvo.ui.screens

private class YtmLyricSheetItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
