package plan.jiyiho.cn.melvo.ui.screens

class ArtistsKeyAt(
    private val key: Function1<LovedArtist, Any>,
    private val items: List<LovedArtist>
) : Function1<Int, Any?> {
    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
