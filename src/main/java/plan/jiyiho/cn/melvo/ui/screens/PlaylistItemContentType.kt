package plan.jiyiho.cn.melvo.ui.screens

/** 歌单歌曲的 contentType:统一为 null。 */
private class PlaylistItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * items[i] is read only for its bounds check, and the result is always null, so every row
     * shares one content type.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}
