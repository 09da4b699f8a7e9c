/*
 * Replays the top-songs group from the stored index, passing 「常听歌曲」 as the third argument.
 */
package plan.jiyiho.cn.melvo.ui.screens

/**
 * 点「常听歌曲」里的一首：从该位置开始播放整组。
 */
class TopSongsPlayAction(
    private val onPlaySongs: (List<String>, Int, String) -> Unit,
    private val topIds: List<String>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPlaySongs(topIds, index, "常听歌曲")
    }
}
