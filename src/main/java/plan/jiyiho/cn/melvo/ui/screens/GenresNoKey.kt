/*
 * Supplies a key function that returns null for every item given.
 */
package plan.jiyiho.cn.melvo.ui.screens

private object GenresNoKey : (Any) -> Any? {
    override fun invoke(it: Any) = null
}
