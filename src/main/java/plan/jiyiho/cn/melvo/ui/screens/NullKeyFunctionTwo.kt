/*
 * Returns null for every index, though reading items[i] still throws when out of range.
 */
package plan.jiyiho.cn.melvo.ui.screens

@Suppress("FunctionName")
private class NullKeyFunctionTwo(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
