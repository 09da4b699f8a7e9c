package plan.jiyiho.cn.melvo.ui.screens

class ArtistsContentTypeAt(
    private val contentType: Function1<LovedArtist, Any?>,
    private val items: List<LovedArtist>
) : Function1<Int, Any?> {
    /**
     * Maps a position to the content type of the artist there.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
