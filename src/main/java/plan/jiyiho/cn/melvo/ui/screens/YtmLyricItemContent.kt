package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * 歌词行的 itemContent：当前行高亮（透明度动画），点击跳转到该行，
 * 当前行可按卡拉 OK 进度渐显，并按 subMode 显示音译或翻译副行。
 */
internal class YtmLyricItemContent(
    private val items: List<LrcLine>,
    private val cur: MutableIntState,
    private val holdUntil: MutableLongState,
    private val subMode: Int,
    private val karaoke: Boolean,
    private val frac: MutableFloatState,
    private val onSeekTo: (Long) -> Unit,
    private val fg: Color,
    private val fgSub: Color,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val line = items[i]
        // Reading cur here makes every visible row recompose when the current line changes.
        val sel = i == cur.intValue
        // Fades in over 420 ms and out over 620 ms; the label includes the index so each row's
        // animation is labelled separately.
        val alpha by animateFloatAsState(
            targetValue = if (sel) 1f else 0.55f,
            animationSpec = tween(if (sel) 420 else 620, easing = MvMotion.focus),
            label = "ytmAlpha$i",
        )
        // subMode 1 shows the transliteration, 2 the translation; any other value shows no sub
        // line.
        val sub = when (subMode) { 1 -> line.translit; 2 -> line.trans; else -> null }
        Column(
            Modifier.fillMaxWidth()
                .graphicsLayer { this.alpha = alpha }
                .clip(RoundedCornerShape(10.dp))
                .clickable { line.timeMs?.let { onSeekTo(it) } }
                .padding(horizontal = 0.dp, vertical = 14.dp),
        ) {
            val aim = line.text
            // Other lines show 0 reveal; the current line follows frac in karaoke mode and is
            // fully revealed otherwise.
            val reveal = when {
                !sel -> 0f
                karaoke -> frac.floatValue
                else -> 1f
            }
            // The second colour is dim (0.28) only on the current line; other rows stay dimmed by
            // the 0.55 layer alpha.
            YtmKaraoke(aim, reveal, fg, fg.copy(alpha = if (sel) 0.28f else 0.92f), 24.sp, FontWeight.Bold)
            if (sub != null) Text(
                sub, style = MvText.item, color = fgSub.copy(alpha = 0.8f), maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}
