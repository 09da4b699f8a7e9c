/*
 * Renders the tabbed player page: a header of three tabs, a body that swaps between the cover
 * view, the lyrics and the queue, then playback controls and a tune button shown on every tab.
 * YtmPlayer collects PlayerController.state and MelvoStore.state as Compose state, so playback or
 * library changes recompose it, while the open tab is owned by the caller through amView and
 * onAmView. YtmLyrics works out the current line and its progress into remembered state objects
 * that every YtmLyricItemContent row reads, so rows pick up new values without being rebuilt.
 * Queue rows play on tap through YtmQueuePlay and hand long presses to onQueueItemMenu.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import plan.jiyiho.cn.melvo.player.PlayerState

/**
 * Position in this list is the value passed to onAmView and compared with amView.
 */
private val YtmTabs = listOf("正在播放", "歌词", "待播")

/**
 * 分栏式播放页（playerStyle 2）：顶部三个分栏，[amView] 0 正在播放、1 逐字歌词、2 待播队列；
 * 正在播放页带调音台入口。
 */
@Composable
internal fun YtmPlayer(
    amView: Int,
    onAmView: (Int) -> Unit,
    lyricLines: List<LrcLine>,
    lrcSearching: Boolean,
    isCompact: Boolean,
    onBoundsChanged: (Rect) -> Unit,
    onMenu: () -> Unit,
    onMenuAnchor: (Rect) -> Unit,
    onTune: () -> Unit,
    onImportLrc: () -> Unit,
    onSearchLrc: () -> Unit,
    onQueueItemMenu: (Int) -> Unit,
    onArtist: () -> Unit,
    onAlbum: () -> Unit,
    onBack: () -> Unit,
) {
    val ps by PlayerController.state.collectAsState()
    val store by MelvoStore.state.collectAsState()
    // The song comes from the store by ps.songId, falling back to PlayerController.current(); when
    // both give null the page returns without drawing anything.
    val song = store.songs.firstOrNull { it.id == ps.songId } ?: PlayerController.current() ?: return
    val album = MelvoStore.albumOf(song)
    // The background is the cover accent pulled 60% toward black, so the fixed white text keeps
    // contrast: a pure white accent becomes grey at 0.4 on each channel.
    val bg = lerp(rememberCoverAccent(album), Color.Black, 0.6f)
    val fg = Color.White
    val fgSub = Color.White.copy(alpha = 0.6f)
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(Icons.Outlined.KeyboardArrowDown, fg, onBack)
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
                YtmTabs.forEachIndexed { i, t ->
                    Text(t, color = if (i == amView) fg else fgSub, style = MvText.button,
                        modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable { onAmView(i) }.padding(horizontal = 10.dp, vertical = 6.dp))
                }
            }
            // Reports the menu button's window bounds through onMenuAnchor on every layout pass.
            IconBtn(Icons.Outlined.MoreVert, fg, onMenu, Modifier.onGloballyPositioned { onMenuAnchor(it.boundsInWindow()) })
        }
        // weight(1f) gives the body all the height left after the header, the controls and the
        // tune row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any amView other than 1 or 2, including out-of-range values, shows the cover view.
            when (amView) {
                1 -> YtmLyrics(lyricLines, lrcSearching, ps.posSec, store.settings.lyricView, fg, fgSub, onImportLrc, onSearchLrc)
                2 -> LazyColumn(Modifier.fillMaxSize()) {
                    // The long-press callback here is onQueueItemMenu, which each row receives
                    // under the name onMoveRow.
                    items(ps.queue.size) { i -> YtmQueueItemContent(ps.queue, ps, onQueueItemMenu, fgSub, fg)(this, i) }
                }
                else -> Column(Modifier.fillMaxSize().padding(horizontal = Dim.margin), verticalArrangement = Arrangement.Center) {
                    // Compact windows shrink the cover to 70% of the width; onBoundsChanged gets
                    // the cover's window bounds after each layout.
                    Cover(album, Modifier.fillMaxWidth(if (isCompact) 0.7f else 1f).aspectRatio(1f).align(Alignment.CenterHorizontally)
                        .onGloballyPositioned { onBoundsChanged(it.boundsInWindow()) }, cornerRadius = 8.dp)
                    Row(Modifier.fillMaxWidth().padding(top = Dim.gapLg), verticalAlignment = Alignment.CenterVertically) {
                        StyleMeta(Modifier.weight(1f), song, fg, fgSub, onArtist, onAlbum)
                        // The icon follows song.liked; the tap calls MelvoStore.toggleLike with
                        // the song id.
                        IconBtn(if (song.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, fg, { MelvoStore.toggleLike(song.id) })
                    }
                }
            }
        }
        // The controls sit outside the tab body, so they stay visible whichever tab is open.
        StylePlayerControls(ps, song.durSec, bg, fg, fgSub)
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.Center) {
            IconBtn(MvIcons.Outlined.tune, fgSub, onTune)
        }
    }
}

/** 逐字歌词页：当前行按行内进度逐字显色；点一行跳到该行。 */
@Composable
private fun YtmLyrics(lines: List<LrcLine>, searching: Boolean, posSec: Float, subMode: Int, fg: Color, fgSub: Color, onImport: () -> Unit, onSearch: () -> Unit) {
    // With no lines the empty state with import and search actions is shown, and nothing below
    // runs.
    if (lines.isEmpty()) {
        StyleLyricsEmpty(searching, fg, fgSub, onImport, onSearch)
        return
    }
    // These holders are remembered, but cur and frac are rewritten on every composition from
    // posSec, so they always reflect the latest position passed in.
    val cur = remember { mutableIntStateOf(-1) }
    val frac = remember { mutableFloatStateOf(0f) }
    val holdUntil = remember { mutableLongStateOf(0L) }
    // indexOfLast takes the last line that has started: with starts 0, 5, 9 and posSec 6 it gives
    // 1, and before the first line it gives -1.
    cur.intValue = lines.indexOfLast { it.start <= posSec }
    frac.floatValue = lines.getOrNull(cur.intValue)?.let { l ->
        val end = lines.getOrNull(cur.intValue + 1)?.start ?: (l.start + 4f)
        ((posSec - l.start) / (end - l.start).coerceAtLeast(0.1f)).coerceIn(0f, 1f)
    } ?: 0f
    // Remembered only on lines, subMode and the colours; cur, frac and holdUntil are passed as
    // state objects, so the same instance sees new values. The seek callback turns row
    // milliseconds back into seconds for PlayerController.seek, and karaoke is always on here.
    val content = remember(lines, subMode, fg, fgSub) {
        YtmLyricItemContent(lines, cur, holdUntil, subMode, true, frac, { ms -> PlayerController.seek(ms / 1000f) }, fg, fgSub)
    }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = Dim.margin)) {
        items(lines.size) { i -> content(this, i) }
    }
}

/** 卡拉 OK 文字：前 [reveal] 部分用 [on] 色，其余用 [off] 色。 */
@Composable
private fun YtmKaraoke(text: String, reveal: Float, on: Color, off: Color, size: TextUnit, weight: FontWeight) {
    val r = reveal.coerceIn(0f, 1f)
    // The on and off stops share position r, giving a hard edge: with r=0.25 the first quarter of
    // the drawn width is in the on colour and the rest in the off colour.
    Text(text, style = TextStyle(brush = Brush.horizontalGradient(0f to on, r to on, r to off, 1f to off), fontSize = size, fontWeight = weight))
}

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
) {
    /**
     * scope is not used; i must be a valid index into items, which items(lines.size) provides.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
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
        // graphicsLayer alpha dims the main line and sub line together. A tap seeks to the line
        // start in milliseconds, so 12.5 s becomes 12500.
        Column(
            Modifier.fillMaxWidth()
                .graphicsLayer { this.alpha = alpha }
                .clip(RoundedCornerShape(10.dp))
                .clickable { onSeekTo((line.start * 1000).toLong()) }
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
            // The sub line appears only when the field chosen by subMode is non-null, and it is
            // capped at two lines.
            if (sub != null) Text(
                sub, style = MvText.item, color = fgSub.copy(alpha = 0.8f), maxLines = 2,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp),
            )
        }
    }
}

/**
 * Renders one queue row; the position i, not the song id, drives highlighting, tapping and moving.
 */
class YtmQueueItemContent(
    private val items: List<String>,
    private val state: PlayerState,
    private val onMoveRow: (Int) -> Unit,
    private val fgSub: Color,
    private val fg: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, otherwise this throws.
        val s = items[i]
        // An id with no stored song emits no row at all, so the list shows a gap-free skip.
        MelvoStore.song(s)?.let { track ->
            val album = MelvoStore.albumOf(track)
            // Compared by position, so a song queued twice highlights only the playing copy.
            val isCur = i == state.queueIndex
            // The long-press lambda is remembered per onMoveRow and i, and the tap uses a
            // YtmQueuePlay remembered per i, so a row keeps the same handlers until its index
            // changes.
            Row(
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onLongClick = remember(onMoveRow, i) { { onMoveRow(i) } }, onClick = remember(i) { YtmQueuePlay(i) }).padding(horizontal = Dim.margin, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Box layers the current-track indicator over the cover's bottom-end corner.
                Box {
                    Cover(album, Modifier.size(48.dp), cornerRadius = 6.dp)
                    if (isCur) Icon(
                        MvIcons.Outlined.graphicEq, contentDescription = null,
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(2.dp)
                            .size(13.dp), tint = Color(0xFF8FD19E)
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text the leftover width, keeping the drag handle at the
                // end.
                Column(Modifier.weight(1f)) {
                    // The current row's title uses the same colour as the indicator icon.
                    Text(
                        track.name,
                        color = if (isCur) Color(0xFF8FD19E) else fg,
                        style = MvText.item,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The subtitle is the artist and the formatted duration joined by a middle
                    // dot.
                    Text(
                        "${MelvoStore.artistOf(track)} · ${fmtDur(track.durSec)}",
                        color = fgSub,
                        style = MvText.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The handle has no handler of its own; moving starts from a long press anywhere
                // on the row.
                Icon(MvIcons.Outlined.dragHandle, contentDescription = null, Modifier.size(20.dp), tint = fgSub)
            }
        }
    }
}

// 队列行点击：播放本行索引 i 对应的曲目。
internal class YtmQueuePlay(private val i: Int) : () -> Unit {
    /**
     * i is fixed at construction and passed on unchanged.
     */
    override fun invoke() = PlayerController.playIndex(i)
}

// 队列行的移动回调：以本行索引 i 调用 onMoveRow。
internal class YtmQueueMoveRow(private val i: Int, private val onMoveRow: (Int) -> Unit) : () -> Unit {
    /**
     * i is fixed at construction, so each row reports its own index.
     */
    override fun invoke() = onMoveRow(i)
}
