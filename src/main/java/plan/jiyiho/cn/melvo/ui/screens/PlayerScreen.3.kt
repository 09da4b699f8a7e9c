package plan.jiyiho.cn.melvo.ui.screens

import android.annotation.SuppressLint
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.ui.components.MvEmpty
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Lyric area: the empty and loading states, the auto-follow scrolling, and the line and word progress.
@SuppressLint("FrequentlyChangingValue")
@Composable
private fun LyricStage(
    modifier: Modifier,
    lines: List<LrcLine>,
    lineIndex: Int,
    loading: Boolean,
    posSec: Float,
    playing: Boolean,
    onSeek: (Int) -> Unit,
    onImport: () -> Unit,
    onOnlineSearch: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    if (lines.isEmpty()) {
        // No lyrics yet: a spinner while matching, otherwise an empty state with search and import actions.
        Box(modifier, contentAlignment = Alignment.Center) {
            if (loading) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = palette.onSurface.copy(alpha = 0.6f),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("正在匹配歌词", color = palette.secondary, style = MvText.item)
                }
            } else {
                MvEmpty(
                    text = "暂无歌词",
                    action = {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "在线搜索",
                                style = MvText.item,
                                color = palette.onSurface,
                                modifier =
                                    Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable(onClick = onOnlineSearch)
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                            )
                            Box(
                                Modifier.width(1.dp).height(14.dp)
                                    .background(palette.secondary.copy(alpha = 0.35f))
                            )
                            Text(
                                "导入歌词",
                                style = MvText.item,
                                color = palette.onSurface,
                                modifier =
                                    Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .clickable(onClick = onImport)
                                        .padding(horizontal = 12.dp, vertical = 6.dp),
                            )
                        }
                    },
                )
            }
        }
        return
    }

    val listState = rememberLazyListState()
    val density = LocalDensity.current
    val densityScale = density.density
    val isApi31OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // The value -1 means no line has been reached yet.
    val cur = remember { mutableIntStateOf(-1) }
    val wordFrac = remember { mutableFloatStateOf(0f) }
    val lineFrac = remember { mutableFloatStateOf(0f) }

    // When playing, a per-frame loop advances the position between updates of posSec
    // (a change of posSec, playing or lines relaunches it). Paused: settle on the reported
    // position and stop. The active line is decided first, then the fractions.
    fun lineAt(t: Float): Int {
        var i = -1
        for (idx in lines.indices) {
            // The scan keeps the last line whose start has passed, so equal starts resolve to the
            // later index. The result is -1 before the first line begins.
            if (lines[idx].start <= t) i = idx
        }
        return i
    }
    fun fracAt(t: Float) {
        val aIdx = cur.intValue
        // Before the first line (cur is -1), both fractions are reset to 0.
        val line = lines.getOrNull(aIdx) ?: run {
            wordFrac.floatValue = 0f
            lineFrac.floatValue = 0f
            return
        }
        // The last line has no successor, so it is given 5 seconds. The span is floored at 0.3 s
        // so that lines sharing a start time do not divide by zero. For example, start 10 and next
        // start 14 at t = 12 give lineFrac 0.5.
        val lastAllowed = lines.getOrNull(aIdx + 1)?.start ?: (line.start + 5f)
        lineFrac.floatValue =
            ((t - line.start) / (lastAllowed - line.start).coerceAtLeast(0.3f)).coerceIn(0f, 1f)
        val ws = line.words
        // Lines without word timing, or with empty text, leave wordFrac unchanged and update only
        // lineFrac.
        if (ws.isNullOrEmpty() || line.text.isEmpty()) return
        val total = line.text.length
        wordFrac.floatValue =
            if (t >= ws.last().end) 1f
            else if (t <= ws.first().t) 0f
            else {
                // This is the last word that has started by t. The fallback 0 covers t lying past
                // the first word's start.
                val k = (ws.indices.lastOrNull { ws[it].t <= t } ?: 0)
                val w = ws[k]
                // Word duration is floored at 0.05 s. The fill is measured in characters of the
                // line text. For example, charStart 4, chars 2, half way through the word, and
                // text length 10 give (4 + 1) / 10 = 0.5.
                val frac = ((t - w.t) / (w.end - w.t).coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                ((w.charStart + frac * w.chars) / total).coerceIn(0f, 1f)
            }
    }
    LaunchedEffect(posSec, playing, lines) {
        // Snap to the reported position first.
        val newIndex = lineAt(posSec)
        cur.intValue = newIndex
        fracAt(posSec)
        if (playing) {
            // Between position updates, advance the position from the wall clock on every frame.
            val anchorWall = System.nanoTime()
            while (true) {
                // This suspends until the next frame. The loop ends only when the effect is
                // cancelled by a key change or by leaving composition.
                withFrameNanos { }
                // This extrapolates from the last reported position. For example, posSec 30 and
                // 250 ms since launch give t = 30.25. A new posSec relaunches the effect and
                // resets the anchor.
                val t = posSec + (System.nanoTime() - anchorWall) / 1_000_000_000f
                val i = lineAt(t)
                if (i != cur.intValue) cur.intValue = i
                fracAt(t)
            }
        }
    }

    // isScrollInProgress is also set by the programmatic animateScrollToItem, so a flag marks
    // auto-scrolls to tell them apart from user scrolls. holdIndex keeps the line that was
    // current when the user started scrolling.
    var autoScrolling by remember { mutableStateOf(false) }
    // The value -1 means no hold.
    val holdIndex = remember { mutableIntStateOf(-1) }
    val userInteracting = listState.isScrollInProgress && !autoScrolling
    LaunchedEffect(userInteracting) {
        // The line is only recorded when no hold is pending, so a second scroll keeps the line
        // held by the first.
        if (userInteracting && holdIndex.intValue < 0) {
            holdIndex.intValue = cur.intValue
        }
        // Returning to rest does not clear the hold.
    }
    // Auto-follow: scroll to the current line whenever it changes.
    LaunchedEffect(cur.intValue) {
        val i = cur.intValue
        if (i < 0) return@LaunchedEffect
        // The hold is released only once the current line differs from the held one.
        if (holdIndex.intValue >= 0) {
            // While the held line is still current, leave the list where the user put it.
            if (i == holdIndex.intValue) return@LaunchedEffect
            // Playback moved past the held line: release the hold and follow again.
            holdIndex.intValue = -1
        }
        autoScrolling = true
        listState.animateScrollToItem(i)
        autoScrolling = false
    }
    // Interrupted while the user scrolls or a hold is pending.
    val interrupted = userInteracting || holdIndex.intValue >= 0

    BoxWithConstraints(modifier) {
        lyricContent(
            density,
            listState,
            lines,
            interrupted,
            densityScale,
            onSeek,
            lineIndex,
            palette,
            cur,
            isApi31OrLater,
            holdIndex,
            wordFrac,
            lineFrac,
            this,
        )
    }
}
