/*
 * Turns a per-item content type function into one looked up by list index.
 */
package plan.jiyiho.cn.melvo.ui.screens

private class GenresContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
