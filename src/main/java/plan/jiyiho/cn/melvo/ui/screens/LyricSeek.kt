package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableLongState

import plan.jiyiho.cn.melvo.data.LrcLine

// Tapping a line clears the touch hold and seeks to the line's time.
private class LyricSeek(
    private val onSeekTo: (Int) -> Unit,
    private val line: LrcLine,
    private val holdUntil: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // Zero puts the deadline in the past, ending the 1800 ms hold before seeking.
        holdUntil.longValue = 0L
        onSeekTo(line.t)
    }
}
