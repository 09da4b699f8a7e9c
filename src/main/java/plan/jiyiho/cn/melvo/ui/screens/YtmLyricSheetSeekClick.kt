/*
 * Click handler that clears the hold deadline and then seeks to the lyric line's time t.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableLongState
import plan.jiyiho.cn.melvo.data.LrcLine

private class YtmLyricSheetSeekClick(
    private val onSeekTo: (Int) -> Unit,
    private val line: LrcLine,
    private val holdUntil: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // Zero is always earlier than the current time, so any pending hold has already expired.
        holdUntil.longValue = 0L
        onSeekTo(line.t)
    }
}
