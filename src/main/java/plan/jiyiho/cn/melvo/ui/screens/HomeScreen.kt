/*
 * Builds the home tab as one lazy column driven by two observed state flows, the library store and
 * the player, and recomputes its derived lists on every recomposition: liked ids, up to six
 * history entries, the four newest songs, the five most-played songs and up to six playlists. The
 * large card shows the loaded track, or the most-played song when nothing is loaded. Its play
 * button either toggles playback or hands a one-song queue to onPlaySongs. Each list section is
 * emitted only when its list is non-empty. The brand text and the card's play button publish their
 * window bounds into SplashFlight as landing targets for the opening animation, and the button
 * target is cleared when no card exists.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.SplashFlight
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.MvGlassPill
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.components.SectionHeader
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.motion.rememberMorphAnchor
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 首页：问候、继续播放、数据面板、最近添加、常听、我的歌单 */
@Composable
fun HomeScreen(
    bottomPadding: Dp,
    onSearch: () -> Unit,
    onRectChanged: (Rect) -> Unit = {},
    onPlaySongs: (List<String>, Int, String) -> Unit,
    onOpenPlaylist: (String) -> Unit,
    onGoLibrary: () -> Unit,
    onGoPlaylists: () -> Unit,
    onOpenDetail: (String, String) -> Unit
) {
    val p = LocalMelvoPalette.current
    val mw = rememberMvWindow()
    // Both flows are collected as Compose state, so any store or player change recomposes the
    // whole screen and re-runs the filtering and sorting below.
    val state by MelvoStore.state.collectAsState()
    val ps by PlayerController.state.collectAsState()

    // Ids of liked songs in store order. Their count feeds both the summary line and the first
    // stat tile.
    val favIds = state.songs.filter { it.liked }.map { it.id }
    // At most six history entries, so the recent-listening tile never shows a count above 6 even
    // when history is longer.
    val recent = state.history.take(6)
    /** 最近添加的 4 首（按添加时间倒序） */
    val recentAdded = state.songs.sortedByDescending { it.added }.take(4)
    val recentAddedIds = recentAdded.map { it.id }
    /** 播放次数最多的 5 首 */
    val top = state.songs.filter { it.plays > 0 }.sortedByDescending { it.plays }.take(5)
    val topIds = top.map { it.id }
    // Capped at six, so the playlist tile count and the playlist row show at most six even if more
    // exist.
    val playlists = state.playlists.take(6)

    // Prefers the song the player reports. When no song id is set, or the store lookup gives
    // nothing, it falls back to the most-played song, and is null only when that list is empty
    // too.
    val cur = ps.songId?.let { MelvoStore.song(it) } ?: top.firstOrNull()
    // True only when the card shows the actually loaded track, not the most-played fallback.
    // Example: nothing loaded and top[0] is song A, so cur is A and curIsTrack is false.
    val curIsTrack = cur != null && cur.id == ps.songId

    /** 没有继续播放卡时，开屏飞行的落点清空 */
    LaunchedEffect(cur == null) {
        if (cur == null) SplashFlight.to.value = null
    }

    Column(Modifier.fillMaxSize().background(p.background)) {
        // Top padding comes from the status-bar inset so the first item starts below it. Bottom
        // padding is supplied by the caller to clear whatever overlays the screen bottom.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding(),
                bottom = bottomPadding
            ),
            verticalArrangement = Arrangement.spacedBy(0.dp)
        ) {

            /** 顶栏：签名 + 搜索 */
            item {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Dim.margin)
                        .padding(top = 10.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The brand text's bounds are rewritten on every layout pass, so the landing
                    // target follows the text if the list scrolls or resizes.
                    Text(
                        "予声",
                        modifier = Modifier
                            /** 记录签名位置，作为开屏文字飞行的落点 */
                            .onGloballyPositioned { SplashFlight.textTo.value = it.boundsInWindow() }
                            /** 开屏飞行进行中时隐藏签名 */
                            .alpha(if (SplashFlight.active.value) 0f else 1f),
                        color = p.onSurface,
                        style = MvText.brand.copy(fontSize = 20.sp)
                    )
                    Spacer(Modifier.weight(1f))
                    // The search button reports its window bounds through onRectChanged on each
                    // layout, letting the caller anchor something to it. The default callback
                    // ignores them.
                    IconBtn(
                        Icons.Outlined.Search, p.onSurface, onSearch, Modifier
                            .onGloballyPositioned { onRectChanged(it.boundsInWindow()) }
                            .clip(CircleShape)
                            .background(p.surface)
                            .border(1.dp, p.divider, CircleShape),
                        38.dp, 19.dp
                    )
                }
            }

            /* 问候 + 一句话概况 */
            item {
                Column(
                    Modifier
                        .padding(horizontal = Dim.margin)
                        .padding(top = 14.dp, bottom = 2.dp)
                ) {
                    Text(
                        greeting(),
                        style = MvText.hero.copy(fontSize = 24.sp),
                        color = p.onSurface
                    )
                    // The separator is added only when the builder already holds text. Example: 3
                    // liked songs and a top artist X gives "已收藏 3 首 · 常听 X". No liked songs gives
                    // just "常听 X". Both empty gives an empty string, and the subtitle and its
                    // spacer are skipped.
                    val line = buildString {
                        if (favIds.isNotEmpty()) append("已收藏 ${favIds.size} 首")
                        top.firstOrNull()?.let { t ->
                            if (isNotEmpty()) append(" · ")
                            append("常听 ${MelvoStore.artistOf(t)}")
                        }
                    }
                    if (line.isNotEmpty()) {
                        Spacer(Modifier.height(4.dp))
                        Text(line, style = MvText.heroSub.copy(fontSize = 12.5.sp), color = p.secondary)
                    }
                }
            }

            /* 继续播放 / 大卡 */
            if (cur != null) item {
                val album = MelvoStore.albumOf(cur)
                // The badge reads "最常听" for the fallback song. For the loaded track it depends on
                // the player's playing flag.
                val label = if (!curIsTrack) "最常听" else if (ps.playing) "正在播放" else "暂停中"
                LaunchedEffect(curIsTrack, ps.playing) {
                }
                Column(
                    Modifier
                        .padding(horizontal = Dim.margin)
                        .padding(top = 14.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(p.surface)
                        .border(1.dp, p.divider, RoundedCornerShape(22.dp))
                        .padding(14.dp)
                ) {
                    // On a narrow window the full-width cover fills the first line, so the title,
                    // artist and play button wrap below it.
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(if (mw.wideContent) 20.dp else 0.dp)
                    ) {
                        // The cover and the glass badge share this Box so the badge can sit over
                        // the cover's top-left corner.
                        Box {
                            // This graphics layer is filled while the cover draws and handed to
                            // MvGlassPill together with the cover's window position.
                            val layer = rememberGraphicsLayer()
                            var coverPos by remember { mutableStateOf(Offset.Zero) }
                            Cover(
                                album,
                                Modifier
                                    .then(
                                        if (mw.wideContent) Modifier.size(220.dp)
                                        else Modifier.fillMaxWidth().aspectRatio(1f)
                                    )
                                    .onGloballyPositioned { coverPos = it.positionInWindow() }
                                    /** 封面内容录入图层，供玻璃药丸取样 */
                                    .drawWithContent {
                                        // Recording must come before drawLayer. The content is
                                        // captured into the layer and then drawn from it, so the
                                        // cover stays visible on screen while the same pixels are
                                        // available to the badge.
                                        layer.record { this@drawWithContent.drawContent() }
                                        drawLayer(layer)
                                    },
                                16.dp
                            )
                            MvGlassPill(
                                Modifier.align(Alignment.TopStart).padding(10.dp),
                                CircleShape,
                                Color(0x26000000),
                                Color(0x40FFFFFF),
                                layer,
                                coverPos,
                                8.dp
                            ) {
                                Text(
                                    label,
                                    Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                    style = MvText.caption.copy(color = Color.White, fontSize = 10.5.sp)
                                )
                            }
                        }
                        // On wide windows the text column takes the space left beside the fixed
                        // 220dp cover. On narrow windows it takes the full width and so wraps
                        // under the full-width cover, with extra top padding to separate them.
                        Row(
                            Modifier
                                .then(if (mw.wideContent) Modifier.weight(1f) else Modifier.fillMaxWidth())
                                .padding(top = if (mw.wideContent) 2.dp else 13.dp),
                            verticalAlignment = if (mw.wideContent) Alignment.Top else Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    cur.name,
                                    color = p.onSurface,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MvText.item.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold)
                                )
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    "${MelvoStore.artistOf(cur)} · ${album.name}",
                                    color = p.secondary,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = MvText.meta.copy(fontSize = 12.5.sp)
                                )
                                // The play-count line appears only for songs played at least once,
                                // which is always true for the fallback song because top excludes
                                // zero plays.
                                if (cur.plays > 0) {
                                    Spacer(Modifier.height(3.dp))
                                    Text(
                                        "已播放 ${cur.plays} 次",
                                        style = MvText.meta.copy(color = p.accent, fontSize = 12.5.sp)
                                    )
                                }
                            }
                            // The play button's bounds become SplashFlight.to whenever it is laid
                            // out, undoing the null written by the effect above once a card
                            // exists.
                            Box(
                                Modifier
                                    .size(46.dp)
                                    .clip(CircleShape)
                                    .background(p.onSurface)
                                    /** 播放按钮位置作为开屏飞行的落点 */
                                    .onGloballyPositioned { SplashFlight.to.value = it.boundsInWindow() }
                                    .clickable {
                                        // For the loaded track this only toggles the player. For
                                        // the fallback song it asks the caller to start a queue
                                        // holding just that song, at index 0, with "首页" as the
                                        // source label.
                                        if (curIsTrack) PlayerController.togglePlay()
                                        else onPlaySongs(listOf(cur.id), 0, "首页")
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows the pause state only when the card is the loaded track and
                                // the player is playing. The fallback song always shows play.
                                PlayPauseMorph(curIsTrack && ps.playing, Color.White, Modifier.size(20.dp))
                            }
                        }
                    }
                }
            }

            /* 数据面板：收藏 / 最近听过 / 歌单 */
            if (favIds.isNotEmpty() || recent.isNotEmpty() || playlists.isNotEmpty()) item {
                Row(
                    Modifier
                        .padding(horizontal = Dim.margin)
                        .padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Counts emitted tiles so the remainder can be padded out to three slots.
                    // Assigning 1 for the first tile is equivalent to incrementing from 0.
                    var nTiles = 0
                    if (favIds.isNotEmpty()) {
                        // The favorites tile leaves highlight false, so its morph anchor is not
                        // attached to its layout.
                        StatTile(
                            "收藏", favIds.size, Modifier.weight(1f),
                            onClick = { onOpenDetail("favorites", "") }
                        )
                        nTiles = 1
                    }
                    if (recent.isNotEmpty()) {
                        StatTile(
                            "最近听过", recent.size, Modifier.weight(1f),
                            highlight = true,
                            onClick = { onOpenDetail("history", "") }
                        )
                        nTiles++
                    }
                    if (playlists.isNotEmpty()) {
                        StatTile(
                            "歌单", playlists.size, Modifier.weight(1f),
                            highlight = true,
                            onClick = onGoPlaylists
                        )
                        nTiles++
                    }
                    /** 空位用等权 Spacer 补齐，保持三格等宽 */
                    repeat(3 - nTiles) { Spacer(Modifier.weight(1f)) }
                }
            }

            /** 最近添加 */
            if (recentAdded.isNotEmpty()) {
                item {
                    // The trailing link shows the size of the whole library, not of the four rows
                    // below, and opens the library screen.
                    SectionHeader(
                        "最近添加", Modifier.padding(horizontal = Dim.margin).padding(top = 22.dp, bottom = 6.dp),
                        trailing = "全部 ${state.songs.size} 首 ›", onTrailing = onGoLibrary, trailingPrimary = true
                    )
                }
                // Each row passes the full id list of the four newest songs and its own index, so
                // playback starts at the tapped song and continues through the rest. Rows are
                // marked playing by id, and animate only while the player is also playing.
                itemsIndexed(recentAdded) { i, s ->
                    SongRow(
                        s.name, "${MelvoStore.artistOf(s)} · ${MelvoStore.albumOf(s).name}", MelvoStore.albumOf(s),
                        playing = s.id == ps.songId,
                        animating = ps.playing && s.id == ps.songId,
                        onClick = { onPlaySongs(recentAddedIds, i, "最近添加") }
                    )
                }
            }

            /** 常听 */
            if (top.isNotEmpty()) {
                item {
                    SectionHeader(
                        "常听",
                        Modifier.padding(horizontal = Dim.margin).padding(top = 18.dp, bottom = 10.dp)
                    )
                }
                item {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = Dim.margin),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Cards pass the most-played id list and their index, with "推荐" as the
                        // source label, so tapping starts the queue at that card.
                        itemsIndexed(top) { i, s ->
                            val al = MelvoStore.albumOf(s)
                            // Card width and the square cover size come from the same value, so
                            // text below a card is clipped to the cover width.
                            val cardSize = if (mw.wideContent) 160.dp else 140.dp
                            Column(
                                Modifier
                                    .width(cardSize)
                                    .clickable { onPlaySongs(topIds, i, "推荐") }
                            ) {
                                Cover(al, Modifier.size(cardSize), 12.dp)
                                Spacer(Modifier.height(6.dp))
                                Text(s.name, style = MvText.item.copy(fontSize = 13.5.sp), color = p.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(MelvoStore.artistOf(s), style = MvText.caption, color = p.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }

            /** 歌单速览 */
            if (playlists.isNotEmpty()) {
                item {
                    SectionHeader(
                        "我的歌单",
                        Modifier.padding(horizontal = Dim.margin).padding(top = 18.dp, bottom = 10.dp),
                        trailing = "管理 ›", onTrailing = onGoPlaylists
                    )
                }
                item {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = Dim.margin),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Playlist cards open the playlist by id rather than starting playback.
                        itemsIndexed(playlists) { _, pl ->
                            val cardSize = if (mw.wideContent) 150.dp else 130.dp
                            Column(
                                Modifier
                                    .width(cardSize)
                                    .clickable { onOpenPlaylist(pl.id) }
                            ) {
                                Cover(pl, Modifier.size(cardSize), cornerRadius = 12.dp)
                                Spacer(Modifier.height(6.dp))
                                Text(pl.name, style = MvText.item.copy(fontSize = 13.5.sp), color = p.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // The count shown is the number of song ids stored in the
                                // playlist.
                                Text("${pl.songIds.size} 首", style = MvText.caption, color = p.secondary)
                            }
                        }
                    }
                }
            }

            // Adds a little space after the last section, on top of the caller's bottom padding.
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

/** 数据面板小卡：单击跳转 */
@Composable
private fun StatTile(
    label: String, value: Int, modifier: Modifier = Modifier,
    /** 为 true 时挂上过渡动画锚点 */
    highlight: Boolean = false, onClick: () -> Unit
) {
    val p = LocalMelvoPalette.current
    // The anchor is remembered for every tile, but it is attached to the layout only when
    // highlight is set.
    val anchor = rememberMorphAnchor()
    val hl = if (highlight) anchor.track else Modifier
    Column(
        modifier = modifier
            .then(hl)
            .clip(RoundedCornerShape(16.dp))
            .background(p.surface)
            .border(1.dp, p.divider, RoundedCornerShape(16.dp))
            .clickable { anchor.arm(); onClick() }
            .padding(horizontal = 12.dp, vertical = 13.dp)
    ) {
        // The value is shown as a plain integer. The recent and playlist values are the sizes of
        // the capped lists computed in HomeScreen.
        Text(
            "$value",
            style = MvText.section.copy(color = p.accent, fontSize = 21.sp, fontWeight = FontWeight.Bold)
        )
        Spacer(Modifier.height(3.dp))
        Text(label, style = MvText.meta, color = p.secondary)
    }
}

private fun greeting(): String {
    // Reads the hour in the default time zone at call time. Since it is called during composition,
    // the greeting changes only when that item recomposes, not when the clock crosses a boundary.
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Hours 5–10, 11–13, 14–17 and 18–22 map to morning, noon, afternoon and evening. Everything
    // else, 23 through 4, gives the late-night text. Example: hour 23 falls through to else, while
    // hour 4 does the same.
    return when (h) {
        in 5..10 -> "早上好"
        in 11..13 -> "中午好"
        in 14..17 -> "下午好"
        in 18..22 -> "晚上好"
        else -> "夜深了"
    }
}
