/*
 * A click handler that holds song ids, a start index and a title, and passes all three unchanged
 * to onPlaySongs.
 */
package plan.jiyiho.cn.melvo.ui.screens

internal class PlaySongsClick(
    private val onPlaySongs: (List<String>, Int, String) -> Unit,
    private val ids: List<String>,
    private val index: Int,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        onPlaySongs(ids, index, title)
    }
}
