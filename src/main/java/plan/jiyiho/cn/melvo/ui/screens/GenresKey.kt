/*
 * Turns a per-item key function into one looked up by list index.
 */
package plan.jiyiho.cn.melvo.ui.screens

private class GenresKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
