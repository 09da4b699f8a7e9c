/*
 * Renders one row of the online lyric candidate list for a lazy list, given the item scope and an
 * index. The row takes its candidate from items and compares it with onlinePicking to tell whether
 * that candidate is being imported. Its click handler comes from candidateClick, which receives
 * the shared search, error and lyric revision states. A thin divider follows every row except the
 * last one of list.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.LrcLibrary
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 在线歌词候选列表中的单行内容。 */
internal class CandidateListItem(
    private val items: List<LrcLibrary.Candidate>,
    private val ps: State<PlayerState>,
    private val ioScope: kotlinx.coroutines.CoroutineScope,
    private val ctx: Context,
    private val list: List<LrcLibrary.Candidate>,
    private val pal: MelvoPalette,
    private val onlinePicking: MutableState<LrcLibrary.Candidate?>,
    private val onlineSearching: MutableState<Boolean>,
    private val showLrcSearch: MutableState<Boolean>,
    private val lyricRev: MutableState<Int>,
    private val onlineError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        val picking = onlinePicking.value == c
        // The handler is rebuilt only when ps, ioScope, ctx or the candidate changes; the
        // MutableState fields are not keys, so a remembered handler keeps the holders it was first
        // built with.
        val click = remember(ps, ioScope, ctx, c) {
            PickCandidateAction(
                c,
                ioScope,
                ps,
                onlinePicking,
                onlineSearching,
                ctx,
                showLrcSearch,
                lyricRev,
                onlineError,
            )
        }
        // MV 风格候选行：纯文本条目，底部细分隔线（不用卡片）
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = click)
                .padding(horizontal = 4.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title only the width the label leaves, cut to one ellipsized
            // line, so a long title cannot push the label out.
            Text(
                c.title,
                color = pal.onSurface,
                style = MvText.item,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(12.dp))
            // First match wins: this candidate being imported shows the import text in accent
            // colour; otherwise a positive durSec goes through fmtDur; zero or negative shows the
            // unknown text.
            Text(
                if (picking) "导入中" else if (c.durSec > 0) fmtDur(c.durSec) else "未知",
                color = if (picking) pal.accent else pal.secondary,
                style = MvText.caption,
                maxLines = 1,
            )
        }
        // With three entries in list, rows 0 and 1 get a divider and row 2 does not.
        if (index < list.lastIndex) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 4.dp).height(1.dp).background(pal.divider))
        }
    }
}
