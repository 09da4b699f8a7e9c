/*
 * Content-type function that returns null for every index.
 */
package plan.jiyiho.cn.melvo.ui.screens

private class YtmLyricSheetItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val unused = items[index]
        return null
    }
}
