/*
 * Click handler for a lyric line that sets holdIndex to -1 and then seeks to the line's t value.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableIntState
import plan.jiyiho.cn.melvo.data.LrcLine

internal class LyricLineSeek(private val onSeekTo: (Int) -> Unit, private val line: LrcLine, private val holdIndex: MutableIntState) : () -> Unit {
    override fun invoke() {
        holdIndex.intValue = -1
        onSeekTo(line.t)
    }

}
