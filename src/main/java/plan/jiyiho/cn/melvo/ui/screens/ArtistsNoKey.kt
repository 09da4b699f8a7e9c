/*
 * Maps any item to null, exposing one shared instance through INSTANCE.
 */
package plan.jiyiho.cn.melvo.ui.screens

class ArtistsNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null

    companion object {
        @JvmField
        val INSTANCE = ArtistsNoKey()
    }
}
