/*
 * Shows the detail page for one song collection, chosen by a kind string (favorites, artist,
 * folder, album, genre or history) and a key. DetailScreen reads the shared store and player
 * state, works out a title, subtitle, cover, song list and album list for that kind, then lays
 * them out in a LazyColumn as a header, the song rows and, for artists, a row of albums. The list
 * draws its content through a recorded graphics layer, which the floating back pill can use as its
 * glass backdrop on API 31 and above. The header helpers share PlayActionsRow for play-all and
 * shuffle, and wallTiles builds cover tiles for HeroWall with duplicates removed.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.CoverWall
import plan.jiyiho.cn.melvo.ui.components.MvGlassPill
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.components.WallTile
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.SectionHeader
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedDst
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 列表顶部为浮动返回胶囊预留的高度（加在状态栏高度之上） */
private val TopPillClearance = 68.dp
/** 头部封面墙的可见高度 */
private val HeroWallH = 300.dp
/** 封面墙实际绘制高度，底部对齐，超出可见高度的部分被裁掉 */
private val HeroWallTall = 900.dp

/**
 * Pass the same kind and key strings the store uses. An unknown kind or a key that finds nothing
 * gives an empty title, and the list then shows only a blank item under the back pill. onPlaySongs
 * receives the full id list, the start index and the page title.
 */
@Composable
fun DetailScreen(
    kind: String,
    key: String,
    onBack: () -> Unit,
    onPlaySongs: (ids: List<String>, index: Int, title: String) -> Unit,
    onOpenDetail: (kind: String, key: String) -> Unit = { _, _ -> },
    /** 列表底部内边距 */
    bottomPad: Dp = Dim.gapLg,
) {
    val p = LocalMelvoPalette.current
    // collectAsState recomposes the screen whenever the store or player state changes, so all the
    // derived values below are rebuilt on each change.
    val state by MelvoStore.state.collectAsState()
    val playing by PlayerController.state.collectAsState()

    // 返回胶囊中显示的页面类别名
    val kindLabel = when (kind) {
        "favorites" -> "我的收藏"
        "artist" -> "歌手"
        "folder" -> "文件夹"
        "album" -> "专辑"
        "genre" -> "流派"
        "history" -> "最近播放"
        else -> ""
    }

    // These vals are declared without values, so every branch of the when below must assign all
    // five. A new kind has to set each one or the code will not compile.
    val title: String
    val subtitle: String
    val cover: CoverSpec?
    val songs: List<Song>
    val albums: List<Album>
    when (kind) {
        "favorites" -> {
            // The count and the list use the same liked filter over state.songs, so the subtitle
            // number always matches the rows shown.
            subtitle = "${state.songs.count { it.liked }} 首"
            songs = state.songs.filter { it.liked }
            albums = emptyList()
            title = "我的收藏"
            cover = null
        }
        "artist" -> {
            // If the artist lookup returns null, the title becomes empty and the list shows
            // nothing. Albums are still filtered by comparing each album's artist field to the raw
            // key.
            val a = MelvoStore.artist(key)
            title = a?.name ?: ""
            albums = state.albums.filter { it.artist == key }
            subtitle = a?.let { "${it.songIds.size} 首 · ${albums.size} 张专辑" } ?: ""
            songs = a?.songIds?.mapNotNull { MelvoStore.song(it) } ?: emptyList()
            // The artist object is itself a CoverSpec and is used first; only when the lookup
            // fails does the first matching album's cover take its place.
            cover = a ?: albums.firstOrNull()
        }
        "folder" -> {
            val f = MelvoStore.folder(key)
            title = f?.name ?: ""
            subtitle = f?.path ?: ""
            songs = f?.songIds?.mapNotNull { MelvoStore.song(it) } ?: emptyList()
            albums = emptyList()
            cover = null
        }
        "album" -> {
            val a = MelvoStore.album(key)
            title = a?.name ?: ""
            subtitle = a?.let { "${it.artist} · ${it.year}" } ?: ""
            // Songs are found by albumId in the full store list, not by a list stored on the
            // album. They are ordered by their String id, which sorts as text: "10" comes before
            // "2".
            songs = state.songs.filter { it.albumId == key }.sortedBy { it.id }
            cover = a
            albums = emptyList()
        }
        "genre" -> {
            val g = MelvoStore.genre(key)
            title = g?.name ?: ""
            subtitle = g?.let { "${it.songIds.size} 首" } ?: ""
            songs = g?.songIds?.mapNotNull { MelvoStore.song(it) } ?: emptyList()
            albums = emptyList()
            cover = null
        }
        "history" -> {
            // History keeps its stored order. Ids the store cannot resolve are dropped, so the
            // subtitle counts only songs that really appear.
            songs = state.history.mapNotNull { MelvoStore.song(it) }
            subtitle = "${songs.size} 首"
            albums = emptyList()
            title = "最近播放"
            cover = null
        }
        else -> {
            songs = emptyList()
            albums = emptyList()
            subtitle = ""
            title = ""
            cover = null
        }
    }
    // ids keeps the same order as songs, so an index from itemsIndexed points to the same song in
    // the list sent to onPlaySongs.
    val ids = songs.map { it.id }

    val density = LocalDensity.current
    // The status bar inset comes in pixels and is converted to dp through the current density so
    // it can be added to dp paddings.
    val statusTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    // 收藏/最近且有歌曲时以全宽封面墙作头部，列表直接顶到屏幕顶端
    val hero = (kind == "favorites" || kind == "history") && songs.isNotEmpty()
    // Build.VERSION_CODES.S is API 31. Below it, the pill gets no layer to sample and uses a more
    // opaque fill.
    val snapOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // The remembered layer and listPos are shared with the pill below. The layer holds the list's
    // last drawn frame, and listPos is the list's window offset so the pill can line the sampled
    // image up with where it sits.
    val snap = rememberGraphicsLayer()
    var listPos by remember { mutableStateOf(Offset.Zero) }

    Box(Modifier.fillMaxSize().background(p.background)) {
        // The top padding is zero in hero mode so the cover wall runs under the status bar.
        // Otherwise it is the status bar height plus 68dp, so the first header clears the floating
        // pill.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { listPos = it.positionInWindow() }
                // 把列表内容记录进图层再原样绘出；31+ 上该图层作为玻璃胶囊的背景来源
                .drawWithContent { snap.record { this@drawWithContent.drawContent() }; drawLayer(snap) },
            contentPadding = PaddingValues(
                top = if (hero) 0.dp else statusTop + TopPillClearance,
                bottom = bottomPad,
            ),
        ) {
            // An empty title only comes from a failed lookup or an unknown kind. Then the list
            // holds a single empty item, and no header, songs or album row are shown.
            if (title.isEmpty()) {
                item { }
            } else {
                if (hero) {
                    // The stable keys keep these two items apart from the unkeyed song rows.
                    // remember(songs) rebuilds the tiles only when the song list compares unequal
                    // to the previous one.
                    item(key = "heroWall") {
                        val tiles = remember(songs) { wallTiles(songs) }
                        HeroWall(tiles, title, subtitle)
                    }
                    item(key = "heroActions") { PlayActionsRow(ids, title, onPlaySongs) }
                }
                // Because hero is true whenever favorites or history have songs, those two kinds
                // only reach AutoListHeader here when their list is empty.
                if (!hero) {
                    item {
                        when (kind) {
                            "album" -> AlbumHeader(cover, title, subtitle, ids, onPlaySongs, key)
                            "artist" -> ArtistHeader(cover, title, subtitle, key)
                            "folder" -> FolderHeader(title, subtitle)
                            "favorites", "history" -> AutoListHeader(songs, title, subtitle, ids, onPlaySongs)
                            else -> Text(
                                title,
                                Modifier.fillMaxWidth()
                                    .padding(horizontal = Dim.margin)
                                    .padding(top = Dim.gap, bottom = Dim.gapSm),
                                color = p.onSurface, style = MvText.playerTitle,
                                textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // A blank item stands in for the rows when the collection has no resolvable songs;
                // the header above still shows.
                if (songs.isEmpty()) {
                    item { }
                } else {
                    // A row is highlighted when its id is the current song, but animates only
                    // while playback is running. Tapping it starts the whole page's list at this
                    // row's index.
                    itemsIndexed(songs) { index, s ->
                        SongRow(
                            s.name, "${MelvoStore.artistOf(s)} · ${MelvoStore.albumOf(s).name}", MelvoStore.albumOf(s),
                            playing = playing.songId == s.id,
                            animating = playing.playing && playing.songId == s.id,
                            onClick = { onPlaySongs(ids, index, title) },
                        )
                    }
                }
                // Only artist pages add the album row, and ArtistAlbumsRow draws nothing when the
                // filtered album list is empty.
                if (kind == "artist") item {
                    Column(Modifier.padding(horizontal = Dim.margin)) {
                        ArtistAlbumsRow(albums) { albumId -> onOpenDetail("album", albumId) }
                    }
                }
            }
        }

        // 浮动玻璃返回胶囊：31+ 半透明并取样列表图层，其余版本用较不透明的 surface
        MvGlassPill(
            Modifier
                .align(Alignment.TopStart)
                .padding(start = 14.dp)
                .padding(top = statusTop + 8.dp)
                .shadow(14.dp, RoundedCornerShape(26.dp), ambientColor = p.scrim, spotColor = p.scrim),
            RoundedCornerShape(26.dp),
            p.surface.copy(alpha = if (snapOk) 0.55f else 0.92f),
            if (p.isDark) p.divider else Color.White.copy(alpha = 0.55f),
            if (snapOk) snap else null,
            listPos,
            24.dp,
            true,
            false,
        ) {
            // The end padding is 12dp when the kind label follows the arrow, and 2dp when the pill
            // holds the arrow alone.
            Row(
                Modifier.padding(
                    start = 2.dp,
                    top = 2.dp,
                    end = if (kind != "favorites" && kind != "history") 12.dp else 2.dp,
                    bottom = 2.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onBack, size = 36.dp, iconSize = 20.dp)
                // Favorites and history show only the arrow. Every other kind adds its label,
                // which is an empty string for an unknown kind.
                if (kind != "favorites" && kind != "history") {
                    Spacer(Modifier.width(4.dp))
                    Text(kindLabel, color = p.onSurface, style = MvText.title)
                }
            }
        }
    }
}

// ── Headers ───────────────────────────────────────────────────────────

/** 专辑头部：宽屏为封面 + 左排标题，紧凑屏为居中竖排 */
@Composable
private fun AlbumHeader(
    cover: CoverSpec?,
    title: String,
    subtitle: String,
    ids: List<String>,
    onPlaySongs: (List<String>, Int, String) -> Unit,
    albumKey: String,
) {
    val p = LocalMelvoPalette.current
    // wideContent picks a side-by-side layout with a 180dp cover and left-aligned text. Otherwise
    // a centred column with a 140dp cover and a one-line title is used.
    if (rememberMvWindow().wideContent) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Dim.margin, vertical = Dim.gap), verticalAlignment = Alignment.CenterVertically) {
            if (cover != null) {
                // The cover and the title carry shared-transition destination tags keyed by the
                // album key, so they pair with any source that uses the same MvShared album keys.
                Cover(cover, Modifier.size(180.dp).mvSharedDst(MvShared.albumCover(albumKey)), 18.dp)
                Spacer(Modifier.width(24.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, Modifier.mvSharedDst(MvShared.albumTitle(albumKey)),
                    color = p.onSurface, style = MvText.playerTitle, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(10.dp))
                Text(subtitle, color = p.secondary, style = MvText.meta)
            }
        }
        // In wide mode the actions row comes after the cover row, not inside its text column, and
        // passes wide so its width is capped.
        PlayActionsRow(ids, title, onPlaySongs, wide = true)
    } else {
        Column(
            Modifier.fillMaxWidth().padding(top = Dim.gap),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (cover != null) {
                Cover(cover, Modifier.size(140.dp).mvSharedDst(MvShared.albumCover(albumKey)), 18.dp)
                Spacer(Modifier.height(14.dp))
            }
            Text(title, modifier = Modifier.padding(horizontal = Dim.margin).mvSharedDst(MvShared.albumTitle(albumKey)),
                color = p.onSurface, style = MvText.playerTitle, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = p.secondary, style = MvText.meta)
            PlayActionsRow(ids, title, onPlaySongs)
        }
    }
}

/** 播放全部 / 随机两个按钮；宽屏时整行限宽 520dp */
@Composable
private fun PlayActionsRow(
    ids: List<String>, title: String,
    onPlaySongs: (ids: List<String>, index: Int, title: String) -> Unit,
    wide: Boolean = false,
) {
    val p = LocalMelvoPalette.current
    // widthIn comes before fillMaxWidth, so the row fills its space only up to 520dp. On an
    // 800dp-wide item the row is 520dp; on a 360dp item it is 360dp.
    Row(
        Modifier.then(if (wide) Modifier.widthIn(max = 520.dp) else Modifier)
            .fillMaxWidth()
            .padding(horizontal = Dim.margin, vertical = Dim.gap),
        horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
    ) {
        Box(
            Modifier.weight(1f)
                .height(Dim.btn).clip(RoundedCornerShape(12.dp)).background(p.onSurface)
                .clickable(enabled = ids.isNotEmpty()) {
                    onPlaySongs(ids, 0, title)
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("播放全部", color = p.background, style = MvText.button)
        }
        Box(
            Modifier.weight(1f)
                .height(Dim.btn).clip(RoundedCornerShape(12.dp)).background(p.divider)
                .clickable(enabled = ids.isNotEmpty()) {
                    // 随机播放：先确保随机模式已开启，再从随机位置开始
                    if (!PlayerController.state.value.shuffle) PlayerController.toggleShuffle()
                    // The start index falls in 0 until ids.size; for 5 songs, any of 0 to 4.
                    onPlaySongs(ids, Random.nextInt(ids.size), title)
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("随机", color = p.onSurface, style = MvText.button)
        }
    }
}

/** 歌手头部：圆形头像 + 名字 + 副标题 */
@Composable
private fun ArtistHeader(cover: CoverSpec?, title: String, subtitle: String, artistKey: String) {
    val p = LocalMelvoPalette.current
    // In wide mode the avatar is 160dp with 80dp passed as its corner value, half its size. The
    // compact avatar keeps the same ratio, 96dp with 48dp.
    if (rememberMvWindow().wideContent) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Dim.margin, vertical = Dim.gap), verticalAlignment = Alignment.CenterVertically) {
            if (cover != null) {
                // These shared-transition tags use the artist key, so they pair only with sources
                // that use the same MvShared artist keys.
                Cover(cover, Modifier.size(160.dp).mvSharedDst(MvShared.artistCover(artistKey)), 80.dp)
                Spacer(Modifier.width(24.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, Modifier.mvSharedDst(MvShared.artistTitle(artistKey)),
                    color = p.onSurface, style = MvText.playerTitle, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(10.dp))
                Text(subtitle, color = p.secondary, style = MvText.meta)
            }
        }
    } else {
    Column(Modifier.fillMaxWidth().padding(top = Dim.gap, bottom = Dim.gapSm),
           horizontalAlignment = Alignment.CenterHorizontally) {
        if (cover != null) {
            Cover(cover, Modifier.size(96.dp).mvSharedDst(MvShared.artistCover(artistKey)), 48.dp)
            Spacer(Modifier.height(14.dp))
        }
        Text(title, modifier = Modifier.padding(horizontal = Dim.margin).mvSharedDst(MvShared.artistTitle(artistKey)),
            color = p.onSurface, style = MvText.playerTitle, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = p.secondary, style = MvText.meta)
    }
    }
}

/** 文件夹头部：单行文件夹名 + 带图标的路径行 */
@Composable
private fun FolderHeader(title: String, path: String) {
    val p = LocalMelvoPalette.current
    // Unlike the other headers, this one is left-aligned. Both the folder name and the path are
    // cut to one line with an ellipsis.
    Column(Modifier.fillMaxWidth().padding(top = Dim.gap, bottom = Dim.gapSm)) {
        Text(title, modifier = Modifier.padding(horizontal = Dim.margin), color = p.onSurface,
            style = MvText.playerTitle,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.padding(horizontal = Dim.margin), verticalAlignment = Alignment.CenterVertically) {
            // The folder icon has no content description, so screen readers skip it and read only
            // the path text.
            Icon(MvIcons.Outlined.folder, contentDescription = null, modifier = Modifier.size(18.dp),
                 tint = p.secondary)
            Spacer(Modifier.width(8.dp))
            Text(path, color = p.secondary, style = MvText.caption,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 收藏/最近的列表头：有封面时显示封面墙，否则只显示标题与副标题；下方为操作条 */
@Composable
private fun AutoListHeader(songs: List<Song>, title: String, subtitle: String, ids: List<String>, onPlaySongs: (List<String>, Int, String) -> Unit) {
    val p = LocalMelvoPalette.current
    // When DetailScreen calls this, the song list is always empty, so the tiles are empty too: the
    // top gap is applied and only the title and subtitle show above the actions.
    val tiles = remember(songs) { wallTiles(songs) }
    Column(
        Modifier.fillMaxWidth().padding(top = if (tiles.isEmpty()) Dim.gap else 0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (tiles.isNotEmpty()) {
            HeroWall(tiles, title, subtitle)
            Spacer(Modifier.height(4.dp))
        } else {
            ListTitleMeta(title, subtitle)
        }
        PlayActionsRow(ids, title, onPlaySongs)
    }
}

/** 全宽封面墙，底部渐变融入背景，标题与副标题叠在底部 */
@Composable
private fun HeroWall(tiles: List<WallTile>, title: String, subtitle: String) {
    val p = LocalMelvoPalette.current
    // The wall is drawn 900dp tall, anchored to the bottom of a 300dp box that clips its bounds,
    // so only the bottom 300dp is seen and the top 600dp is cut away.
    Box(Modifier.fillMaxWidth().height(HeroWallH).clipToBounds()) {
        CoverWall(
            tiles,
            HeroWallTall,
            Modifier.fillMaxWidth().align(Alignment.BottomCenter),
            if (p.isDark) 0.80f else 0.60f,
            14f,
            1f,
            listOf(0f, 0.45f, 0.2f, 0.68f),
            4,
            30.dp,
            false,
        )
        // 整体压暗一层，再在底部渐变到背景色
        Box(Modifier.matchParentSize().background(p.background.copy(alpha = 0.28f)))
        // A 180dp gradient on top of the 28% veil goes from transparent, to 72% background at 55%
        // of its height, to solid background. The bottom edge of the box then matches the page
        // behind the list.
        Box(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(180.dp)
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent, 0.55f to p.background.copy(alpha = 0.72f), 1f to p.background,
                    ),
                ),
        )
        // The title and subtitle sit 14dp above the box bottom, over the most opaque part of the
        // gradient.
        ListTitleMeta(
            title, subtitle,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp),
        )
    }
}

/** 居中的标题（最多两行）+ 副标题，间距 6dp */
@Composable
private fun ListTitleMeta(title: String, subtitle: String, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    // The title may wrap to two lines, but the subtitle has no line limit.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            title, color = p.onSurface, style = MvText.playerTitle,
            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = Dim.margin),
        )
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = p.secondary, style = MvText.meta)
    }
}

/** 封面墙数据：按封面（无封面时按专辑 id）去重，最多 48 张 */
private fun wallTiles(songs: List<Song>): List<WallTile> {
    // The dedupe key is the album art URI, or the album id when there is none. So two art-less
    // albums give two tiles, while albums sharing one URI give one.
    val seen = HashSet<String>()
    val tiles = ArrayList<WallTile>(48)
    for (s in songs) {
        val a = MelvoStore.albumOf(s)
        val k = a.artUri ?: a.id
        if (!seen.add(k)) continue
        // Tiles carry only the art URI, which can be null, so songs from the same album yield one
        // tile.
        tiles.add(WallTile(a.artUri, 0))
        // The list stops at 48 tiles. A page of 100 songs from 3 albums with distinct art gives 3
        // tiles, and songs from 60 such albums give 48.
        if (tiles.size == 48) break
    }
    return tiles
}

/** 歌手页的专辑横排；没有专辑时不显示 */
@Composable
private fun ArtistAlbumsRow(albums: List<Album>, onOpenAlbum: (String) -> Unit) {
    val p = LocalMelvoPalette.current
    // Returning before the Column means an artist with no albums shows no section header or
    // spacing.
    if (albums.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(top = Dim.gapSm)) {
        SectionHeader("专辑")
        Spacer(Modifier.height(Dim.gapSm))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(Dim.gapSm)) {
            items(albums) { a ->
                Column(Modifier.clickable { onOpenAlbum(a.id) }) {
                    Cover(a, Modifier.size(120.dp), 12.dp)
                    Text(a.name, color = p.onSurface, style = MvText.caption,
                         maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        Spacer(Modifier.height(Dim.gap))
    }
}
