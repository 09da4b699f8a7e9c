/*
 * Returns null for every index, after reading items so an out-of-range index still fails.
 */
package plan.jiyiho.cn.melvo.ui.screens

/** itemsIndexed 的 contentType：取出条目，类型恒为 null。 */
class SongItemType(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
