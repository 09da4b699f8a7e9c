package plan.jiyiho.cn.melvo.ui.screens

/**
 * Click action for a loved song row: hands the id list, the row [index] and a
 * fixed label to [onPlaySongs].
 */
internal class PlaySongsAction(
    private val onPlaySongs: (List<String>, Int, String) -> Unit,
    private val ids: List<String>,
    private val index: Int
) : () -> Unit {
    /**
     * The label is fixed, so only ids and index vary between instances.
     */
    override fun invoke() {
        onPlaySongs(ids, index, "爱不释耳")
    }
}
