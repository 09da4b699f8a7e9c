package plan.jiyiho.cn.melvo.ui.screens

internal class ArtistOpenAction(
    private val onOpen: (String) -> Unit,
    private val artist: LovedArtist
) : () -> Unit {
    /**
     * Passes only the artist's name, not the whole artist, to onOpen.
     */
    override fun invoke() {
        onOpen.invoke(artist.name)
    }
}
