/*
 * Draws the full-screen player in its cover-tinted style, reading the player state from
 * PlayerController and the library state from MelvoStore. The song to show is resolved from both,
 * and its album's accent colour, darkened, becomes the page background. The middle area switches
 * among a square cover, a tappable lyric list and the play queue, according to amView. The two
 * buttons at the bottom switch that value through onAmView. Below the middle area sit the meta
 * row, the like button and the shared transport controls, which are also used by another player
 * style, as are the empty-lyrics and meta composables here.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.MvMetaLink
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import plan.jiyiho.cn.melvo.player.PlayerState
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * 原生式播放页（playerStyle 1）：底色取封面主色；[amView] 0 封面页、1 歌词页、2 队列页，
 * 底部的歌词 / 队列钮在该页与封面页之间切换。
 */
@Composable
internal fun AmPlayer(
    amView: Int,
    onAmView: (Int) -> Unit,
    lyricLines: List<LrcLine>,
    lrcSearching: Boolean,
    isCompact: Boolean,
    onBoundsChanged: (Rect) -> Unit,
    onMenu: () -> Unit,
    onMenuAnchor: (Rect) -> Unit,
    onSource: () -> Unit,
    onImportLrc: () -> Unit,
    onSearchLrc: () -> Unit,
    onClearQueue: () -> Unit,
    onQueueItemMenu: (Int) -> Unit,
    onArtist: () -> Unit,
    onAlbum: () -> Unit,
) {
    val ps by PlayerController.state.collectAsState()
    val store by MelvoStore.state.collectAsState()
    // The library entry matching the player's song id is preferred, falling back to
    // PlayerController.current(); if both are null the whole page composes nothing.
    val song = store.songs.firstOrNull { it.id == ps.songId } ?: PlayerController.current() ?: return
    val album = MelvoStore.albumOf(song)
    // Mixes the cover accent 45% of the way toward black, so the white foreground stays readable
    // over light covers.
    val bg = lerp(rememberCoverAccent(album), Color.Black, 0.45f)
    val fg = Color.White
    // The 62% alpha white is used for secondary text and for toggles that are off.
    val fgSub = Color.White.copy(alpha = 0.62f)
    val scope = rememberCoroutineScope()
    // Remembered so the pulse keeps its value across recompositions; the like button reads
    // heart.value as its scale.
    val heart = remember { Animatable(1f) }
    Column(Modifier.fillMaxSize().background(bg).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(ps.source, color = fgSub, style = MvText.caption, maxLines = 1,
                modifier = Modifier.weight(1f).padding(start = 10.dp).clickable(onClick = onSource))
            // Reports the button's window bounds on every layout pass, so the menu opened by
            // onMenu can be anchored to them.
            IconBtn(Icons.Outlined.MoreVert, fg, onMenu, Modifier.onGloballyPositioned { onMenuAnchor(it.boundsInWindow()) })
        }
        // weight(1f) gives the switched view all the height left between the header row and the
        // controls below.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Any amView other than 1 or 2 falls through to the cover view.
            when (amView) {
                1 -> AmLyrics(lyricLines, lrcSearching, ps.posSec, fg, fgSub, onImportLrc, onSearchLrc)
                2 -> Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = Dim.margin, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("待播清单", color = fg, style = MvText.section, modifier = Modifier.weight(1f))
                        Text("清空", color = fgSub, style = MvText.meta, modifier = Modifier.clickable(onClick = onClearQueue))
                    }
                    LazyColumn(Modifier.fillMaxSize()) {
                        // A new AmQueueItemContent is built for each item and invoked with the
                        // LazyItemScope receiver and the index.
                        items(ps.queue.size) { i -> AmQueueItemContent(ps.queue, ps, onQueueItemMenu, fg, fgSub)(this, i) }
                    }
                }
                else -> Column(Modifier.fillMaxSize().padding(horizontal = Dim.margin), verticalArrangement = Arrangement.Center) {
                    // In compact mode the cover takes 70% of the width, otherwise all of it.
                    // aspectRatio(1f) keeps it square, and its bounds are reported only while this
                    // view is shown.
                    Cover(album, Modifier.fillMaxWidth(if (isCompact) 0.7f else 1f).aspectRatio(1f).align(Alignment.CenterHorizontally)
                        .onGloballyPositioned { onBoundsChanged(it.boundsInWindow()) }, cornerRadius = 10.dp)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = Dim.margin), verticalAlignment = Alignment.CenterVertically) {
            StyleMeta(Modifier.weight(1f), song, fg, fgSub, onArtist, onAlbum)
            // The icon follows song.liked, which changes on the next recomposition because the
            // store state is collected above.
            IconBtn(if (song.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder, fg, {
                MelvoStore.toggleLike(song.id)
                // Launching a new pulse on the same Animatable cancels any pulse still running, so
                // rapid taps restart the sequence from the current scale.
                scope.launch { amHeartPulse(heart) }
            }, Modifier.scale(heart.value))
        }
        // The duration comes from the song entry, not from the player state.
        StylePlayerControls(ps, song.durSec, bg, fg, fgSub)
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each button toggles between its own page and the cover page (0), and is drawn in
            // full white only while its page is showing.
            IconBtn(MvIcons.Outlined.lyrics, if (amView == 1) fg else fgSub, { onAmView(if (amView == 1) 0 else 1) })
            IconBtn(MvIcons.Outlined.queueMusic, if (amView == 2) fg else fgSub, { onAmView(if (amView == 2) 0 else 2) })
        }
    }
}

/** 歌词页：当前行（起始时间已过的最后一行）高亮，点一行跳到该行；无歌词时给搜索与导入入口。 */
@Composable
private fun AmLyrics(lines: List<LrcLine>, searching: Boolean, posSec: Float, fg: Color, fgSub: Color, onImport: () -> Unit, onSearch: () -> Unit) {
    if (lines.isEmpty()) {
        StyleLyricsEmpty(searching, fg, fgSub, onImport, onSearch)
        return
    }
    // Picks the last line whose start has passed. For example, with starts 0, 5 and 10 and a
    // position of 7, index 1 is highlighted; before the first start the result is -1, so no line
    // is highlighted.
    val cur = lines.indexOfLast { it.start <= posSec }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = Dim.margin)) {
        items(lines.size) { i ->
            Text(lines[i].text, color = if (i == cur) fg else fgSub, style = MvText.lyricLine,
                modifier = Modifier.fillMaxWidth().clickable { PlayerController.seek(lines[i].start) }.padding(vertical = 10.dp))
        }
    }
}

/** 队列行的进度条：[frac] 0..1。 */
@Composable
private fun AmRowProgress(frac: Float, fg: Color) {
    // The track is the foreground colour at 22% alpha, and the inner box fills the fraction frac
    // of its width, so 0 leaves it empty.
    Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(fg.copy(alpha = 0.22f))) {
        Box(Modifier.fillMaxWidth(frac).height(3.dp).background(fg))
    }
}

/** 队列行长按：交给行菜单（上移 / 下移 / 移除）。 */
private class AmQueueRowClick(private val onMoveRow: (Int) -> Unit, private val i: Int) : () -> Unit {
    /**
     * Hands the row's captured queue index to the row-menu callback.
     */
    override fun invoke() = onMoveRow(i)
}

/** 队列行点按：播放这一项。 */
private class AmQueueRowLongClick(private val i: Int) : () -> Unit {
    /**
     * Plays the queue entry at the captured index through PlayerController.
     */
    override fun invoke() = PlayerController.playIndex(i)
}

/**
 * Holds the queue ids, the player state snapshot and the menu callback for one composition of the
 * list; invoke renders a single row from them.
 */
@OptIn(ExperimentalFoundationApi::class)
private class AmQueueItemContent(
    private val items: List<String>,
    private val ps: PlayerState,
    private val onMoveRow: (Int) -> Unit,
    private val fg: Color,
    private val fgSub: Color,
) {
    /** 队列中的一行：封面、歌名、歌手、时长；当前播放行额外显示进度条。 */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Queue entries are song id strings that are looked up in the store.
        val s: String = items[i]
        // An id the store cannot resolve makes this row emit nothing at all.
        val song = MelvoStore.song(s) ?: return
        val album = MelvoStore.albumOf(song)
        // The current row is matched by queue position, not by id, so with duplicate ids only the
        // row at ps.queueIndex is highlighted.
        val current = i == ps.queueIndex
        // 播放进度，仅当前行计算
        val frac =
            if (current && song.durSec > 0) (ps.posSec / song.durSec).coerceIn(0f, 1f) else 0f
        // Keyed on the index and the callback so that a row reused after a reorder never acts on
        // its old position.
        val onLongClick = remember(onMoveRow, i) { AmQueueRowClick(onMoveRow, i) }
        // Keyed only on i, since this handler calls PlayerController directly and captures no
        // callback.
        val onClick = remember(i) { AmQueueRowLongClick(i) }
        Row(Modifier.fillMaxWidth().height(72.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = Dim.margin),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Cover(album, Modifier.size(52.dp), cornerRadius = 7.dp)
            // Weight takes the leftover width, keeping the duration text visible while long names
            // are cut with an ellipsis.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(song.name, style = MvText.title,
                    color = if (current) fg else fg.copy(alpha = 0.86f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                // The artist line and the duration share the dimmed colour, while the title dims
                // only on rows that are not current.
                Text(MelvoStore.artistOf(song), style = MvText.playerArtist, color = fgSub,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (current) {
                    Spacer(Modifier.height(7.dp))
                    // Example: posSec 90 and durSec 180 give 0.5. A zero duration gives 0, and a
                    // position past the end is clamped to 1.
                    AmRowProgress(frac, fg)
                }
            }
            Text(fmtDur(song.durSec), style = MvText.playerArtist, color = fgSub)
        }
    }
}

/** Heart double-pulse (scale → .8 → 1.15 → 1). */
private suspend fun amHeartPulse(scale: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends until it finishes, so the three steps run strictly in order.
    scale.animateTo(0.8f, tween(70))
    scale.animateTo(1.15f, tween(90, easing = MvMotion.enter))
    // Damping ratio 1 with stiffness 700 settles back to 1 without overshooting again.
    scale.animateTo(1f, spring(1f, 700f))
}

/** 原生式与分栏式共用：进度条、时间与播放控制。 */
@Composable
internal fun StylePlayerControls(ps: PlayerState, durSec: Int, bg: Color, fg: Color, fgSub: Color) {
    // Example: posSec 45 with durSec 240 gives 0.1875. A non-positive duration gives 0, avoiding a
    // division by zero.
    val frac = if (durSec > 0) (ps.posSec / durSec).coerceIn(0f, 1f) else 0f
    Box(Modifier.fillMaxWidth().padding(horizontal = Dim.margin, vertical = 8.dp)) { AmRowProgress(frac, fg) }
    Row(Modifier.fillMaxWidth().padding(horizontal = Dim.margin)) {
        // weight(1f) pushes the total duration to the right edge, with the elapsed time on the
        // left.
        Text(fmtDur(ps.posSec), color = fgSub, style = MvText.caption, modifier = Modifier.weight(1f))
        Text(fmtDur(durSec), color = fgSub, style = MvText.caption)
    }
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        // The shuffle icon is drawn brighter while shuffle is on.
        IconBtn(MvIcons.Outlined.shuffle, if (ps.shuffle) fg else fgSub, { PlayerController.toggleShuffle() })
        IconBtn(MvIcons.Outlined.skipPrevious, fg, { PlayerController.prev() })
        // The play button is a 64dp disc in the foreground colour, and the morphing icon inside
        // uses the background colour so it stands out against the disc.
        Box(Modifier.size(64.dp).clip(CircleShape).background(fg).clickable { PlayerController.togglePlay() }, contentAlignment = Alignment.Center) {
            PlayPauseMorph(ps.playing, bg, Modifier.size(26.dp))
        }
        IconBtn(MvIcons.Outlined.skipNext, fg, { PlayerController.next() })
        // A repeat value of 2 shows the repeat-one icon. Any non-zero value is drawn bright, while
        // 0 is dimmed; each tap asks the controller to advance to the next mode.
        IconBtn(if (ps.repeat == 2) MvIcons.Filled.repeatOne else MvIcons.Outlined.repeat, if (ps.repeat != 0) fg else fgSub, { PlayerController.cycleRepeat() })
    }
}

/** 原生式与分栏式共用：无歌词时显示正在找或暂无，附搜索与导入。 */
@Composable
internal fun StyleLyricsEmpty(searching: Boolean, fg: Color, fgSub: Color, onImport: () -> Unit, onSearch: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (searching) "正在找歌词…" else "暂无歌词", color = fgSub, style = MvText.item)
        // While a search is running only the status text shows, and the search and import actions
        // appear once it stops.
        if (!searching) Row(horizontalArrangement = Arrangement.spacedBy(Dim.gap), modifier = Modifier.padding(top = Dim.gap)) {
            Text("搜索歌词", color = fg, style = MvText.button, modifier = Modifier.clickable(onClick = onSearch))
            Text("导入", color = fg, style = MvText.button, modifier = Modifier.clickable(onClick = onImport))
        }
    }
}

/** 原生式与分栏式共用：歌名，下方可点的歌手与专辑。 */
@Composable
internal fun StyleMeta(modifier: Modifier, song: Song, fg: Color, fgSub: Color, onArtist: () -> Unit, onAlbum: () -> Unit) {
    Column(modifier) {
        Text(song.name, color = fg, style = MvText.playerTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row {
            // weight(1f, fill = false) caps each link at half of the row without stretching it.
            // Two long names therefore shrink evenly and leave room for the separator, while short
            // names keep their natural width.
            MvMetaLink(MelvoStore.artistOf(song), MvText.playerArtist, fgSub, Modifier.weight(1f, fill = false), onArtist)
            Text(" · ", color = fgSub, style = MvText.playerArtist)
            // The album name is resolved from the store for each composition, just as the artist
            // name is.
            MvMetaLink(MelvoStore.albumOf(song).name, MvText.playerArtist, fgSub, Modifier.weight(1f, fill = false), onAlbum)
        }
    }
}
