/*
 * A function that ignores its argument and returns null for every item.
 */
package plan.jiyiho.cn.melvo.ui.screens

internal class ArtistAlbumsNullKey : (Any) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Any? = null
}
