/*
 * Renders the music library as five switchable pages: songs, albums, artists, folders and genres.
 * A tab dock and a glass bar float above the pages. LibraryScreen owns all screen state, including
 * the tab, sort mode, selection and the open flags for the sort menu, song sheet and playlist
 * picker. It passes some of these MutableState holders down to LibraryContent and SongSheet, which
 * write back through small setter helpers. Library data comes from MelvoStore.state and playback
 * state from PlayerController.state. The page area is recorded into a graphics layer, and the dock
 * and bar sample it together with its window position. Playback leaves through onPlaySongs(ids,
 * startIndex, sourceLabel) and navigation through onOpenDetail(kind, key).
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Collator
import java.util.Locale
import plan.jiyiho.cn.melvo.data.AppData
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.MvChoiceSheet
import plan.jiyiho.cn.melvo.ui.components.MvDropdownMenu
import plan.jiyiho.cn.melvo.ui.components.MvGlassPill
import plan.jiyiho.cn.melvo.ui.components.MvLensDock
import plan.jiyiho.cn.melvo.ui.components.MvMenuItem
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import plan.jiyiho.cn.melvo.data.Song
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import plan.jiyiho.cn.melvo.ui.components.MvActionRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Divider
import androidx.compose.material3.VerticalDivider
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.ui.motion.mvSharedSrc
import plan.jiyiho.cn.melvo.ui.motion.rememberMorphAnchor
import androidx.compose.runtime.key
import plan.jiyiho.cn.melvo.data.Artist
import androidx.compose.ui.draw.clip
import plan.jiyiho.cn.melvo.data.Genre
import plan.jiyiho.cn.melvo.ui.components.MvEmpty
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.LazyItemScope
import plan.jiyiho.cn.melvo.data.Folder
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.motion.MorphAnchor

/**
 * Tab labels, indexed by the same integers that the tab `when` branches below switch on;
 * LIB_TABS.size also sets the dock's slot count.
 */
private val LIB_TABS = listOf("歌曲", "专辑", "歌手", "文件夹", "流派")
/**
 * Sort labels, indexed by sortMode; the positions must stay in step with the branches of the
 * `sorted` computation, where index 0 is the fallback order.
 */
private val SORT_OPTIONS = listOf("最近添加", "歌曲名称", "艺术家", "专辑", "播放次数")

/**
 * bottomPad and the computed top offset are handed to every page as content padding, so lists
 * scroll under the floating bars. onPlaySongs receives the queue ids, the start index and a source
 * label.
 */
@Composable
fun LibraryScreen(
    bottomPad: Dp,
    onPlaySongs: (List<String>, Int, String) -> Unit,
    onOpenDetail: (String, String) -> Unit
) {
    val palette = LocalMelvoPalette.current
    // The whole AppData snapshot is observed, so any store change recomposes this screen and
    // re-runs the keyed `remember` blocks that depend on data.
    val data by MelvoStore.state.collectAsState()
    // Kept as a State object, not only delegated, so LibraryContent can read the player state
    // itself when it composes.
    val playerState = PlayerController.state.collectAsState()
    val player by playerState

    /** 0 歌曲 / 1 专辑 / 2 歌手 / 3 文件夹 / 4 流派 */
    val tabState = rememberSaveable { mutableIntStateOf(0) }
    // The holder is kept alongside the delegate because LibraryContent needs the raw
    // MutableIntState; rememberSaveable lets the chosen page survive configuration changes.
    var tab by tabState
    // 切页滑动方向：1 向左滑入，-1 向右滑入
    var slideDir by remember { mutableStateOf(1) }
    /** 0 最近添加 / 1 名称 / 2 艺术家 / 3 专辑 / 4 播放次数 */
    val sortState = rememberSaveable { mutableIntStateOf(0) }
    // Also saveable, so the song order persists across recreation; LibraryContent reads this
    // holder to label the sort pill.
    var sortMode by sortState
    // Held as a MutableState so LibraryContent can open the menu through setSortMenuOpen; plain
    // remember, so a recreated screen starts with the menu closed.
    val sortOpenState = remember { mutableStateOf(false) }
    var sortOpen by sortOpenState
    // Window-space bounds of the sort pill, written by LibBar's onBoundsChanged and used as the
    // dropdown's anchor; Rect.Zero until the pill is first laid out.
    val sortAnchor = remember { mutableStateOf(Rect.Zero) }
    // Selection state for the songs page; `selected` holds song ids. Deselecting every song leaves
    // select mode on with an empty set until the bar's close button or a tab change.
    var selectMode by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    // Id of the song whose action sheet is open; while it matches no song, menuSong below is null
    // and the sheet body renders nothing.
    var menuSongId by remember { mutableStateOf("") }
    val menuOpenState = remember { mutableStateOf(false) }
    var menuOpen by menuOpenState
    // Ids waiting for the playlist picker; both the selection bar and the song sheet fill it
    // before opening the picker.
    val addIdsState = remember { mutableStateOf(emptyList<String>()) }
    var addIds by addIdsState
    // Visibility of the playlist picker; SongSheet flips it through setPlaylistPickerOpen.
    val addOpenState = remember { mutableStateOf(false) }
    var addOpen by addOpenState

    // 切页时内容先模糊再淡回清晰
    val tabBlur = remember { Animatable(0f) }
    // Starts equal to the current tab so the first LaunchedEffect run, including after state
    // restore, returns early and does not blur.
    var lastTabForBlur by remember { mutableIntStateOf(tab) }
    // Keyed on tab, so a second switch during the animation cancels this coroutine and the new run
    // restarts from full blur.
    LaunchedEffect(tab) {
        if (lastTabForBlur == tab) return@LaunchedEffect
        lastTabForBlur = tab
        // Jump to full blur at once, then ease back to 0 over 300 ms; the graphicsLayer below maps
        // the value to a radius.
        tabBlur.snapTo(1f)
        tabBlur.animateTo(0f, tween(300, easing = MvMotion.standard))
    }

    // A Chinese-locale Collator, so names in Chinese compare by that locale's rules instead of by
    // raw UTF-16 code units.
    val collator = remember { Collator.getInstance(Locale.CHINA) }
    // Sorts a copy of the store list; the result is recomputed only when the song list, sort mode
    // or collator changes. Kotlin's list sorts are stable, so ties keep store order.
    val sorted = remember(data.songs, sortMode, collator) {
        val list = data.songs.toMutableList()
        when (sortMode) {
            1 -> list.sortWith { a, b -> collator.compare(a.name, b.name) }
            // Compares by the display artist and album name resolved through MelvoStore, not by
            // raw ids on Song.
            2 -> list.sortWith { a, b -> collator.compare(MelvoStore.artistOf(a), MelvoStore.artistOf(b)) }
            3 -> list.sortWith { a, b -> collator.compare(MelvoStore.albumOf(a).name, MelvoStore.albumOf(b).name) }
            // Most-played first; any sortMode outside 1..4, including the default 0, falls through
            // to newest-added first.
            4 -> list.sortByDescending { it.plays }
            else -> list.sortByDescending { it.added }
        }
        list
    }
    // Not remembered, so the id list is rebuilt on every recomposition from the remembered
    // `sorted`.
    val sortedIds = sorted.map { it.id }

    val density = LocalDensity.current
    // The horizontal slide distance in pixels for page transitions; at density 3.0 this is 72 px.
    val slidePx = with(density) { 24.dp.roundToPx() }
    // Status bar height in dp, with a 24 dp floor so the bars keep clear space even when the inset
    // reports 0.
    val top = maxOf(with(density) { WindowInsets.statusBars.getTop(density).toDp() }, 24.dp)

    // 内容层录入此图层，供浮条与玻璃条折射采样
    val layer = rememberGraphicsLayer()
    // Window position of the page area; the dock and glass bar get it as the origin for sampling
    // the recorded layer.
    var lensPos by remember { mutableStateOf(Offset.Zero) }

    // One scroll state per page is hoisted here because AnimatedContent drops a page's composition
    // when it leaves, and these keep each page's scroll position across switches.
    val songsListState = rememberLazyListState()
    val albumsGridState = rememberLazyGridState()
    val artistsListState = rememberLazyListState()
    val foldersListState = rememberLazyListState()
    val genresGridState = rememberLazyGridState()

    // Read once for this composition; remember has no key, so later store updates do not recompute
    // this list here.
    val artists = remember { MelvoStore.artists }
    // 按专辑顺序排列的全部歌曲 id，专辑内按 id 升序
    val albumOrderIds = remember(data) {
        // Walks albums in store order and, for each, its songs sorted by id. Example: albums [A,
        // B] with songs s3(A), s1(A), s2(B) give [s1, s3, s2]. Songs whose albumId matches no
        // album are left out.
        data.albums.flatMap { album ->
            data.songs.filter { it.albumId == album.id }.sortedBy { it.id }.map { it.id }
        }
    }

    // Whole minutes, rounded down but at least 1 when any song exists. Example: two 20 s songs
    // give 40/60 = 0, raised to 1; 200 s gives 3. An empty library gives 0.
    val totalMin = if (sorted.isEmpty()) 0L else maxOf(1L, sorted.sumOf { it.durSec.toLong() } / 60L)
    // Summary text for the bar, one per page; the folders page reports the total song count of the
    // library.
    val stats = when (tab) {
        0 -> "${sorted.size} 首 · $totalMin 分钟"
        1 -> "${data.albums.size} 张专辑"
        2 -> "${artists.size} 位歌手"
        3 -> "扫描范围 · ${data.songs.size} 首"
        else -> "${data.genres.size} 个流派"
    }
    // The queue the bar's play button starts: sorted order for songs, album order for albums,
    // store order for artists. Folders and genres get null, which hides the play pill.
    val playIds = when (tab) {
        0 -> sortedIds
        1 -> albumOrderIds
        2 -> data.songs.map { it.id }
        else -> null
    }
    // Source label sent with playback so the player knows which page started the queue.
    val source = when (tab) {
        0 -> "曲库·歌曲"
        1 -> "曲库·专辑"
        2 -> "曲库·歌手"
        else -> "曲库"
    }

    // The bars stack from the status bar down. With top = 24 dp, the dock sits at 32 dp, the pill
    // at 88 dp and page content starts at 150 dp.
    val dockTop = top + 8.dp
    val pillTop = dockTop + 56.dp
    val contentTop = pillTop + 62.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        // Switches pages on `tab`, and the modifiers below apply to the whole transition container
        // rather than to a single page.
        AnimatedContent(
            targetState = tab,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Blur values up to 0.001 set no effect. RenderEffect needs API 31 (S), so
                    // older devices get the slide and fade without blur.
                    val blur = tabBlur.value
                    if (blur > 0.001f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // A tabBlur value of 1 maps to a 14 px radius, and the radius shrinks
                        // linearly as the value eases to 0.
                        val radius = blur * 14f
                        renderEffect = RenderEffect
                            .createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                            .asComposeRenderEffect()
                    }
                }
                .onGloballyPositioned { lensPos = it.positionInWindow() }
                .drawWithContent {
                    // Recording the content into `layer` and then drawing that layer shows the
                    // page once, while keeping the same recording for the dock and pill to sample.
                    layer.record { this@drawWithContent.drawContent() }
                    drawLayer(layer)
                },
            transitionSpec = {
                val dir = slideDir
                (slideInHorizontally(tween(240, easing = MvMotion.standard)) { dir * slidePx } +
                        fadeIn(tween(240, easing = MvMotion.enter))) togetherWith
                        (slideOutHorizontally(tween(180, easing = MvMotion.standard)) { -dir * slidePx } +
                                fadeOut(tween(180, easing = MvMotion.exit)))
            },
            label = "libContent"
        ) { page ->
            when (page) {
                // The songs page is the only one wired to selection, playback and the per-song
                // menu. Tapping a song plays the whole current sorted list starting at that song.
                0 -> SongsTab(
                    Modifier.fillMaxSize(), sorted, sortedIds, bottomPad, contentTop,
                    selecting = selectMode, selected = selected, playingId = player.songId.orEmpty(),
                    listState = songsListState,
                    onOpenPlayback = { id -> onPlaySongs(sortedIds, sortedIds.indexOf(id), source) },
                    onToggleSelect = { id ->
                        // The first long press enters select mode with only that id; later taps toggle it.
                        if (!selectMode) { selectMode = true; selected = setOf(id) }
                        else selected = if (id in selected) selected - id else selected + id
                    },
                    onMore = { id ->
                        menuSongId = id
                        menuOpen = true
                    }
                )
                // The other pages take onOpenDetail directly and report a kind string plus a key.
                1 -> AlbumsTab(Modifier.fillMaxSize(), albumsGridState, bottomPad, contentTop, onOpenDetail)
                2 -> ArtistsTab(Modifier.fillMaxSize(), artistsListState, bottomPad, contentTop, onOpenDetail)
                3 -> FoldersTab(Modifier.fillMaxSize(), foldersListState, bottomPad, contentTop, onOpenDetail)
                else -> GenresTab(Modifier.fillMaxSize(), genresGridState, bottomPad, contentTop, onOpenDetail)
            }
        }

        // 46.dp is passed as a size argument. onCommit compares the new index with the old one: a
        // higher index slides the new page in from the right, and the old page leaves to the left.
        MvLensDock(
            LIB_TABS.size,
            tab,
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = dockTop),
            46.dp,
            layer = layer,
            origin = lensPos,
            onCommit = { next ->
                slideDir = if (next > tab) 1 else -1
                tab = next
                selectMode = false
                selected = emptySet()
            }
        ) { isSelected, index ->
            val fg by animateColorAsState(
                if (isSelected) palette.onSurface else palette.secondary,
                tween(180),
                label = "libTabFg"
            )
            // The label colour is animated between secondary and onSurface over 180 ms as the
            // selected slot changes; labels are clipped to one line.
            Text(LIB_TABS[index], color = fg, fontSize = 11.sp, overflow = TextOverflow.Clip, maxLines = 1)
        }

        // The layer is passed only on API 31 and above, matching the blur guard, and null on older
        // devices.
        MvGlassPill(
            Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = 22.dp)
                .padding(top = pillTop)
                .widthIn(max = 310.dp)
                .shadow(18.dp, RoundedCornerShape(26.dp), ambientColor = palette.scrim, spotColor = palette.scrim),
            RoundedCornerShape(26.dp),
            palette.surface.copy(alpha = 0.55f),
            if (palette.isDark) palette.divider else Color.White.copy(alpha = 0.55f),
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) null else layer,
            lensPos,
            24.dp,
            true,
            false
        ) {
            // While selecting, the bar turns into the selection actions; otherwise it shows the
            // page summary with play and sort controls.
            if (selectMode) {
                // Play and Add keep library order; Favourite only likes songs not yet liked.
                SelBar(
                    selected.size,
                    onClose = { selectMode = false; selected = emptySet() },
                    onPlay = {
                        val ordered = sortedIds.filter { it in selected }
                        if (ordered.isNotEmpty()) onPlaySongs(ordered, 0, "曲库·歌曲")
                        selectMode = false; selected = emptySet()
                    },
                    onFav = {
                        selected.forEach { id -> if (MelvoStore.song(id)?.liked == false) MelvoStore.toggleLike(id) }
                        selectMode = false; selected = emptySet()
                    },
                    onAdd = { addIds = sortedIds.filter { it in selected }; addOpen = true },
                )
            } else {
                // Order is ignored: the bar's list counts as current when the queue holds the same songs.
                val isCurrent = !playIds.isNullOrEmpty() && player.songId != null && player.queue.toSet() == playIds.toSet()
                // Set comparison also collapses duplicates, so a queue [a, a, b] matches playIds
                // [b, a]. queue gets an empty list for folders and genres, which hides the play
                // pill.
                LibraryContent(
                    stats, playIds.orEmpty(), isCurrent, playIds, onPlaySongs, source,
                    playerState, tabState, sortState, sortOpenState, sortAnchor,
                )
            }
        }
    }

    // Marks the current sortMode as checked. Picking an entry changes sortMode, which re-runs the
    // `sorted` remember and re-labels the sort pill.
    MvDropdownMenu(
        sortAnchor.value,
        sortOpen,
        { sortOpen = false },
        SORT_OPTIONS.mapIndexed { index, label -> MvMenuItem(label, checked = index == sortMode) },
        { index ->
            sortMode = index
            sortOpen = false
        }
    )

    // The song is looked up again from the live snapshot each composition, so the sheet shows
    // current fields such as the liked state.
    val menuSong = data.songs.firstOrNull { it.id == menuSongId }
    // The song sheet's visibility is driven by menuOpen; the sheet itself closes through the
    // holders passed to SongSheet.
    MvSheet({ menuOpen = false }, menuOpen) {
        SongSheet(menuSong, palette, sortedIds, onPlaySongs, onOpenDetail, menuOpenState, addIdsState, addOpenState)
    }

    // Shown only while addOpen is true and at least one playlist exists. Picking a row appends
    // addIds to that playlist and closes the picker.
    val playlists = data.playlists
    MvChoiceSheet(
        "加入歌单",
        playlists.map { it.name },
        null,
        { addOpen = false },
        addOpen && playlists.isNotEmpty()
    ) { index ->
        MelvoStore.addToPlaylist(playlists[index].id, addIds)
        addOpen = false
    }
}

// This file is an excerpt: part 3 of 8 of the top-level declarations of the library screen.
// It covers the library content shown in the animated area and the song action sheet.
// Members used here that other parts declare:
// private fun currentTab(tabState: MutableIntState): Int
// private fun currentSort(sortState: MutableIntState): Int
// private fun currentPlayerState(playerState: State<PlayerState>): PlayerState
// private fun setSortMenuOpen(flag: MutableState<Boolean>, value: Boolean)
// private fun setSheetOpen(flag: MutableState<Boolean>, value: Boolean)
// private fun setPlaylistPickerOpen(flag: MutableState<Boolean>, value: Boolean)
// private fun setBarBounds(state: MutableState<Rect>, rect: Rect)
// private fun setPendingSongs(state: MutableState<List<String>>, list: List<String>)
// @Composable private fun LibBar(title: String, queue: List<String>, playState: Int, onPlay: () -> Unit, sortLabel: String?, onSort: (() -> Unit)?, onBarBounds: (Rect) -> Unit)
private fun currentTab(tabState: MutableIntState): Int = tabState.intValue
/**
 * These one-line helpers read or write the holders created in LibraryScreen; each write lands in
 * the parent's remembered state, so the parent recomposes with the new value.
 */
private fun currentSort(sortState: MutableIntState): Int = sortState.intValue
internal fun currentPlayerState(playerState: State<PlayerState>): PlayerState = playerState.value
private fun setSortMenuOpen(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setSheetOpen(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun setPlaylistPickerOpen(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
private fun setBarBounds(state: MutableState<Rect>, rect: Rect) { state.value = rect }
private fun setPendingSongs(state: MutableState<List<String>>, list: List<String>) { state.value = list }
/**
 * The State<*> must hold an AppData, because the `as` cast throws ClassCastException for any other
 * value.
 */
private fun folderTabState(state: State<*>): AppData = state.value as AppData
// ── state ────────────────────────────────────────────────────────────


// ── containers ───────────────────────────────────────────────────────

/** 曲库动画区的内容：顶栏带「排序」/「播放」。 */
@Composable
private fun LibraryContent(
    title: String,
    queue: List<String>,
    isCurrent: Boolean,
    playQueue: List<String>?,
    onPlayList: (List<String>, Int, String) -> Unit,
    sourceName: String,
    playerState: State<PlayerState>,
    tabState: MutableIntState,
    sortState: MutableIntState,
    sortMenuOpen: MutableState<Boolean>,
    barBounds: MutableState<Rect>,
) {
    // Read at composition time, so LibraryContent recomposes when PlayerController state changes.
    val ps = currentPlayerState(playerState)
    // playState drives both the morph icon and the label in LibBar. It reads "play all" whenever
    // the queue is not the current one, even if something else is playing.
    val playState = when {
        !isCurrent -> 0                     // ▶ —— 能播放
        ps.playing -> 1                     // Ⅱ —— 点暂停
        else -> 2                           // ▶ —— 点恢复
    }
    // When the bar's list is already queued, this only toggles play/pause. Otherwise it starts the
    // list from index 0, and a null or empty list does nothing.
    val play: () -> Unit = {
        if (isCurrent) PlayerController.togglePlay()
        else if (playQueue?.isNotEmpty() == true) onPlayList(playQueue, 0, sourceName)
    }
    // 排序按钮仅在 tab 0 显示
    val sortLabel = if (currentTab(tabState) == 0) SORT_OPTIONS[currentSort(sortState)] else null
    // A null callback hides the sort pill, since LibBar draws it only when both a label and a
    // click handler are present.
    val onSort: (() -> Unit)? = if (currentTab(tabState) == 0) {
        { setSortMenuOpen(sortMenuOpen, true) }
    } else {
        null
    }
    // Bounds reported by the sort pill go into barBounds, which the dropdown in LibraryScreen uses
    // as its anchor.
    LibBar(
        title, queue, playState, play,
        actionLabel = sortLabel, onActionClick = onSort,
        onBoundsChanged = { setBarBounds(barBounds, it) },
    )
}

// ── song bottom sheet ────────────────────────────────────────────────

/** 四动作底部抽屉：播放 / 收藏 / 加入歌单 / 详情。 */
@Composable
private fun ColumnScope.SongSheet(
    song: Song?,
    palette: MelvoPalette,
    queue: List<String>,
    onPlayList: (List<String>, Int, String) -> Unit,
    onOpenAlbum: (kind: String, id: String) -> Unit,
    sheetOpen: MutableState<Boolean>,
    pendingSongs: MutableState<List<String>>,
    playlistPickerOpen: MutableState<Boolean>,
) {
    // A null song, such as before any menu was opened or after the song left the store, renders an
    // empty sheet.
    if (song == null) return
    val id = song.id
    Text(
        song.name, style = MvText.title, color = palette.onSurface,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(top = Dim.gap, bottom = 6.dp),
    )

    // Playback follows the sorted list that was passed in, so the queue matches the order
    // currently shown on the songs page.
    MvActionRow("播放", onClick = { playSongFromQueue(queue, id, onPlayList, sheetOpen) })
    // The label reflects the liked state at composition; the toggle goes straight to the store and
    // then closes the sheet.
    MvActionRow(if (song.liked) "取消收藏" else "收藏", onClick = {
        MelvoStore.toggleLike(id)
        setSheetOpen(sheetOpen, false)
    })
    MvActionRow("加入歌单", onClick = {
        // 先把歌曲交给 pendingSongs 并打开歌单选择抽屉，再关闭本抽屉
        setPendingSongs(pendingSongs, listOf(id))
        setPlaylistPickerOpen(playlistPickerOpen, true)
        setSheetOpen(sheetOpen, false)
    })
    // "Details" opens the song's album page, not a song page.
    MvActionRow("详情", onClick = { openSongAlbum(onOpenAlbum, song, sheetOpen) })

    Spacer(Modifier.height(Dim.gap))
}

// ── sheet helpers ────────────────────────────────────────────────────

private fun playSongFromQueue(
    queue: List<String>,
    id: String,
    onPlayList: (List<String>, Int, String) -> Unit,
    sheetOpen: MutableState<Boolean>,
) {
    // The sheet closes first either way. If the id is missing from the queue (index -1), nothing
    // plays.
    val idx = queue.indexOf(id)
    setSheetOpen(sheetOpen, false)
    if (idx >= 0) onPlayList(queue, idx, "曲库")
}

private fun openSongAlbum(
    onOpenAlbum: (kind: String, id: String) -> Unit,
    song: Song,
    sheetOpen: MutableState<Boolean>,
) {
    setSheetOpen(sheetOpen, false)
    // Navigates with kind "album" and the song's albumId as the key.
    onOpenAlbum("album", song.albumId)
}

/**
 * Lays out an optional play pill on the left, a weighted title in the middle and an optional
 * action pill on the right. The play pill appears only for a non-empty list; the action pill
 * appears only when both actionLabel and onActionClick are set.
 */
@Composable
private fun LibBar(title: String, list: List<String>? = null,
                   // 1: playing, 2: paused, otherwise idle
                   playState: Int = 0,
                   onPlayClick: () -> Unit = {},
                   actionLabel: String? = null,
                   onActionClick: (() -> Unit)? = null,
                   onBoundsChanged: ((Rect) -> Unit)? = null) {
    val p = LocalMelvoPalette.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        if (list != null && list.isNotEmpty()) {
            MvGlassPill(Modifier.clickable(onClick = onPlayClick),
                RoundedCornerShape(20.dp), p.onSurface.copy(alpha = 0.72f),
                Color(0x42FFFFFF)) {
                Row(Modifier.padding(start = 10.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The icon morphs to pause only in state 1; states 0 and 2 both show the play
                    // glyph.
                    PlayPauseMorph(playing = playState == 1, color = p.background,
                        modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(4.dp))
                    // Label by state: 1 pause, 2 resume, anything else play all.
                    Text(when (playState) {
                        1 -> "暂停"
                        2 -> "继续"
                        else -> "播放全部"
                    }, color = p.background,
                        style = MvText.caption.copy(fontWeight = FontWeight.SemiBold))
                }
            }
            Spacer(Modifier.width(10.dp))
        }
        // The title is start-aligned when either pill is present and centred when neither is, as
        // on the folders and genres pages.
        Text(title, Modifier.weight(1f),
            color = p.secondary,
            textAlign = if (list != null && list.isNotEmpty() || actionLabel != null && onActionClick != null) TextAlign.Start else TextAlign.Center,
            maxLines = 1,
            style = MvText.meta)
        if (actionLabel != null && onActionClick != null) {
            Spacer(Modifier.width(10.dp))
            // Remembered per callback, so the positioning lambda stays the same object across
            // recompositions. It reports bounds in window coordinates, which is the space the
            // dropdown anchor uses.
            val onPositioned = remember(onBoundsChanged) {
                { coordinates: LayoutCoordinates -> onBoundsChanged?.invoke(coordinates.boundsInWindow()); Unit }
            }
            MvGlassPill(Modifier.onGloballyPositioned(onPositioned).clickable(onClick = onActionClick),
                RoundedCornerShape(16.dp), p.surface.copy(alpha = 0.60f),
                p.divider) {
                Row(Modifier.padding(horizontal = 11.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(MvIcons.Outlined.sort, null, Modifier.size(14.dp), tint = p.secondary)
                    Spacer(Modifier.width(5.dp))
                    Text(actionLabel, color = p.secondary, style = MvText.meta)
                }
            }
        }
    }
}

/**
 * Shows the selected count and a close button, then a weighted spacer pushes play, favourite and
 * add to the right edge.
 */
@Composable
private fun SelBar(n: Int, onClose: () -> Unit, onPlay: () -> Unit, onFav: () -> Unit, onAdd: () -> Unit) {
    val p = LocalMelvoPalette.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // n is shown as a bare number with no unit.
        Text("$n", color = p.onSurface, style = MvText.itemActive)
        Spacer(Modifier.width(Dim.gapSm))
        IconBtn(Icons.Outlined.Close, p.secondary, onClose, size = 40.dp, iconSize = Dim.iconSm)
        Spacer(Modifier.weight(1f))
        IconBtn(Icons.Outlined.PlayArrow, p.onSurface, onPlay)
        IconBtn(Icons.Outlined.FavoriteBorder, p.onSurface, onFav)
        IconBtn(Icons.Outlined.Add, p.onSurface, onAdd)
    }
}

// Strip the shared storage root and join the path levels with " / ".
internal fun friendlyPath(p: String): String =
    p.removePrefix("/storage/emulated/0").trim('/')
        .takeIf { it.isNotEmpty() }?.split('/')?.joinToString(" / ") ?: ""

@Composable
private fun SongsTab(
    modifier: Modifier, songs: List<Song>, playing: List<String>, bottomPad: Dp, topPad: Dp,
    selecting: Boolean, selected: Set<String>, playingId: String, listState: LazyListState,
    onOpenPlayback: (String) -> Unit, onToggleSelect: (String) -> Unit, onMore: (String) -> Unit,
) {
    val P = LocalMelvoPalette.current
    // The window class decides between one and two songs per row and sets the wider side padding.
    val window = rememberMvWindow()
    // Wide layout packs two songs per row; select mode keeps one song per row.
    val rows: List<List<Song>> = if (window.wideContent && !selecting) songs.chunked(2) else songs.map { listOf(it) }
    // Wide windows use 32 dp side padding instead of Dim.margin.
    LazyColumn(modifier.fillMaxWidth(), listState,
        contentPadding = PaddingValues(
            start = if (window.wideContent) 32.dp else Dim.margin, top = topPad,
            end = if (window.wideContent) 32.dp else Dim.margin, bottom = bottomPad)) {
        // Each lazy item is one row of one or two songs with a Divider beneath it. In wide layout,
        // 5 songs become rows of 2, 2 and 1, and the last song takes the full width.
        itemsIndexed(rows) { r, _ ->
            Row {
                // Each SongRow gets weight 1, so two songs split the row evenly.
                rows[r].forEachIndexed { i, s ->
                    SongRow(s.name, MelvoStore.artistOf(s) + " · " + MelvoStore.albumOf(s).name, MelvoStore.albumOf(s),
                        Modifier.weight(1f),
                        playing = !selecting && s.id == playingId,
                        checked = if (selecting) s.id in selected else null,
                        onClick = {
                            if (selecting) onToggleSelect(s.id)
                            else onOpenPlayback(s.id)
                        },
                        onLongClick = { if (!selecting) onToggleSelect(s.id) },
                        trailing = { SongRowTrailing(s, P, selecting, onMore)(this) })
                    // Hairline between the two packed columns.
                    if (i == 0 && rows[r].size > 1) {
                        // The hairline is drawn after the first song, only when the row holds two.
                        VerticalDivider(Modifier.padding(vertical = 14.dp),
                            thickness = 1.dp, color = P.divider)
                    }
                }
            }
            Divider()
        }
    }
}

/**
 * Subscribes to the store itself and shows every album as a card in a fixed-column grid.
 */
@Composable
private fun AlbumsTab(
    modifier: Modifier,
    gridState: LazyGridState,
    bottomPad: Dp, topPad: Dp,
    onOpenAlbum: (String, String) -> Unit
) {
    val s by MelvoStore.state.collectAsState()
    // The column count comes from the window size class, and the horizontal margin is applied
    // outside the grid so cells share the remaining width.
    LazyVerticalGrid(GridCells.Fixed(rememberMvWindow().gridColumns), modifier.fillMaxWidth().padding(horizontal = Dim.margin), state = gridState,
        contentPadding = PaddingValues(top = topPad, bottom = bottomPad), verticalArrangement = Arrangement.spacedBy(Dim.gapLg),
        horizontalArrangement = Arrangement.spacedBy(Dim.gap)) {
        // Each card opens album detail keyed by album id.
        items(s.albums) { a -> AlbumCard(a) { onOpenAlbum("album", a.id) } }
    }
}

/**
 * Shows a square cover, the album name and "artist · tracks". A tap starts a shared-element morph
 * of the cover and title toward the detail page.
 */
@Composable
private fun AlbumCard(album: Album, onClick: () -> Unit) {
    val p = LocalMelvoPalette.current
    // 专辑封面作为 morph 锚点
    val anchor = rememberMorphAnchor()
    // Both keys derive from the album id; they must match the keys tagged on the cover and title
    // below, or the morph has no source.
    val coverUrl = MvShared.albumCover(album.id)
    val titleKey = MvShared.albumTitle(album.id)
    Column(
        modifier = Modifier
            .then(anchor.track)
            .clickable {
                // The anchor is armed and both shared elements are handed to MvShared.begin before
                // onClick runs, so navigation happens after the transition is set up.
                anchor.arm()
                MvShared.begin(
                    MvShared.cover(coverUrl, 14.dp, 18.dp) { radius ->
                        Cover(album, Modifier.fillMaxSize(), radius)
                    },
                    MvShared.text(titleKey) {
                        Text(
                            album.name,
                            style = MvText.playerTitle,
                            color = p.onSurface,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                )
                onClick()
            },
    ) {
        // Square cover with 14 dp corners, tagged as the cover's shared source.
        Cover(album, Modifier.fillMaxWidth().aspectRatio(1f).mvSharedSrc(coverUrl), 14.dp)
        Spacer(Modifier.height(8.dp))
        // The small title is the source that morphs into the playerTitle-styled text registered
        // above.
        Text(
            album.name,
            style = MvText.item,
            color = p.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.mvSharedSrc(titleKey),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            "${album.artist} · ${album.tracks} 首",
            style = MvText.meta,
            color = p.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Lists every artist as a row; a tap opens artist detail keyed by the artist name.
 */
@Composable
private fun ArtistsTab(
    modifier: Modifier,
    listState: LazyListState,
    bottomPad: Dp,
    topPad: Dp,
    onAction: (String, String) -> Unit,
) {
    val p = LocalMelvoPalette.current
    // Read once, like the copy in LibraryScreen; this list is not re-read from the store when data
    // changes.
    val artists = remember { MelvoStore.artists }
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        contentPadding = PaddingValues(start = Dim.margin, top = topPad, end = Dim.margin, bottom = bottomPad),
    ) {
        itemsIndexed(artists) { _, a ->
            ArtistRow(a) {
                onAction("artist", a.name)
            }
        }
    }
}

/**
 * Shows a thumbnail, the name and a song count. The cover and name are tagged as shared-element
 * sources keyed by artist name.
 */
@Composable
private fun ArtistRow(artist: Artist, onClick: () -> Unit) {
    val c = LocalMelvoPalette.current
    val anchor = rememberMorphAnchor()
    // :! 共享元素:艺人封面与艺人名在点击时飞向目标页
    val artKey = MvShared.artistCover(artist.name); val nameKey = MvShared.artistTitle(artist.name)
    Row(Modifier.fillMaxWidth().height(Dim.rowH).then(anchor.track).clickable {
        anchor.arm()
        // :! 封面与标题作为并行的共享元素一同开始过渡,随后再执行点击回调
        MvShared.begin(
            MvShared.cover(artKey, 20.dp, 48.dp) { m -> Cover(artist, Modifier.fillMaxSize(), m) },
            MvShared.text(nameKey) { Text(artist.name, color = c.onSurface, style = MvText.playerTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
        onClick()
    }, verticalAlignment = Alignment.CenterVertically) {
        // Thumbnail cover with 20 dp corners, tagged with artKey so the morph starts from this
        // position.
        Cover(artist, Modifier.size(Dim.thumb).mvSharedSrc(artKey), 20.dp)
        Spacer(Modifier.width(Dim.gapSm))
        // The name takes the remaining width at 88% alpha, and the song count sits at the end of
        // the row.
        Text(artist.name, color = c.onSurface.copy(alpha = 0.88f), style = MvText.item, modifier = Modifier.weight(1f).mvSharedSrc(nameKey),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${artist.songIds.size} 首", color = c.secondary, style = MvText.meta)
    }
}

// 文件夹列表,数据经 MelvoStore.state 订阅
@Composable
private fun FoldersTab(modifier: Modifier, state: LazyListState, bottomPad: Dp, topPad: Dp, onOpen: (id: String, name: String) -> Unit) {
    val c = LocalMelvoPalette.current
    // The State holder is kept so each FolderRowContent can re-read the latest folder list when
    // deciding whether to draw its divider.
    val snapshotState = MelvoStore.state.collectAsState()
    val snapshot by snapshotState
    LazyColumn(modifier.fillMaxWidth(), state, PaddingValues(start = Dim.margin, top = topPad, end = Dim.margin, bottom = bottomPad)) {
        val folders = snapshot.folders
        // key(fl.path) ties each remembered anchor to its folder rather than its position, so
        // reordering the list doesn't hand an armed anchor to another row.
        itemsIndexed(folders) { i, fl -> key(fl.path) {
            // A new FolderRowContent is built for each item and invoked with the lazy item scope
            // and index i.
            FolderRowContent(folders, onOpen, c, snapshotState)(this, i)
            }
        }
    }
}

// ── 流派 ─────────────────────────────────────────────────────────────────────

@Composable
private fun GenresTab(
    modifier: Modifier,
    grid: LazyGridState,
    bottomPadding: Dp,
    topPadding: Dp,
    onClick: (String, String) -> Unit,
) {
    val data by MelvoStore.state.collectAsState()
    // With no genres, an empty message is shown below the bars instead of the grid.
    if (data.genres.isEmpty()) {
        MvEmpty("还没有带流派标签的音乐", modifier.padding(top = topPadding))
        return
    }
    val cols = rememberMvWindow().gridColumns
    LazyVerticalGrid(
        columns = GridCells.Fixed(cols),
        modifier = modifier.fillMaxWidth().padding(horizontal = Dim.margin),
        state = grid,
        contentPadding = PaddingValues(top = topPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(Dim.gap),
        horizontalArrangement = Arrangement.spacedBy(Dim.gap),
    ) {
        // Each chip opens genre detail keyed by genre name.
        items(data.genres) { g ->
            GenreChip(g) { onClick("genre", g.name) }
        }
    }
}

/**
 * A rounded surface block showing the genre name and its song count.
 */
@Composable
private fun GenreChip(g: Genre, onClick: () -> Unit) {
    val c = LocalMelvoPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.surface)
            .padding(horizontal = Dim.gapSm, vertical = 14.dp)
            .clickable(onClick = onClick),
    ) {
        Text(g.name, style = MvText.item, color = c.onSurface, overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        Text("${g.songIds.size} 首", style = MvText.meta, color = c.secondary)
    }
}

/**
 * Callable item renderer that draws items[i] as an AlbumCard and opens album detail by id on tap.
 * i must be a valid index into items.
 */
private class AlbumGridItem(
    private val items: List<Album>,
    private val onOpenDetail: (kind: String, id: String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: LazyGridItemScope, i: Int) {
    val album = items[i]
    AlbumCard(
        album = album,
        onClick = { this@AlbumGridItem.onOpenDetail("album", album.id) },
    )
  }
}

/**
 * Draws items[i] as an ArtistRow, with a 1 dp divider after it when i is below artists.lastIndex.
 * Taps open artist detail by name.
 */
private class ArtistListItem(
    private val items: List<Artist>,
    private val onOpenDetail: (kind: String, id: String) -> Unit,
    private val artists: List<Artist>,
    private val pal: MelvoPalette,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    val artist = items[i]
    ArtistRow(
        artist = artist,
        onClick = { this@ArtistListItem.onOpenDetail("artist", artist.name) },
    )
    if (i < artists.lastIndex) Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider))
  }
}

/** 文件夹 section item —— 方角 44dp 描边图标块 + 双行标签。 */
private class FolderRowContent(
    private val items: List<Folder>,
    private val onOpenDetail: (String, String) -> Unit,
    private val pal: MelvoPalette,
    private val dataState: State<*>,
) {
    /**
     * Draws items[index] as a folder row with an icon block, name, readable path and song count.
     * The morph anchor is remembered here, so FoldersTab's key(fl.path) keeps it with its folder.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val folder = items[index]
        val anchor = rememberMorphAnchor()
        // The click action is remembered per anchor, callback and folder, so the same
        // FolderOpenAction instance is reused across recompositions.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(Dim.rowH)
                    .then(anchor.track)
                    .clickable(
                        onClick = remember(anchor, onOpenDetail, folder) { FolderOpenAction(anchor, onOpenDetail, folder) },
                    ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 方角图标容器：divider 底色 + 圆 13dp，居中 22dp 文件夹图标，tint onSurface。
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(pal.divider),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = MvIcons.Outlined.folder,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = pal.onSurface,
                )
            }
            Spacer(Modifier.width(Dim.gapSm))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    folder.name,
                    style = MvText.item,
                    color = pal.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The second line shows the path through friendlyPath; for example,
                // "/storage/emulated/0/Music/Pop" becomes "Music / Pop".
                Text(
                    friendlyPath(folder.path),
                    style = MvText.meta,
                    color = pal.secondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text("${folder.songIds.size} 首", style = MvText.meta, color = pal.secondary)
        }
        // 行间 1dp divider —— 末行不加，区段收尾。
        if (index < folderTabState(dataState).folders.lastIndex) {
            // The last index comes from the live store snapshot through folderTabState, not from
            // `items`.
            Box(Modifier.fillMaxWidth().height(1.dp).background(pal.divider))
        }
    }
}

/**
 * Draws items[index] as a GenreChip, with its click action remembered per callback and genre.
 */
class GenresGridItemContent(
    private val items: List<Genre>,
    private val onOpenDetail: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val genre = items[index]
        val onClick: () -> Unit = remember(onOpenDetail, genre) {
            GenreClickAction(onOpenDetail, genre)
        }
        GenreChip(genre, onClick)
    }
}

/**
 * Draws one chunk of songs per lazy item, placing each song in an equal-width column with 24 dp
 * gaps between columns. Click, long-click and more actions receive the Song itself, not its id.
 */
private class SongsTabItemContent(
    private val items: List<List<Song>>,
    private val selectionMode: Boolean,
    private val playingId: String?,
    private val selected: Set<String>,
    private val onRowClick: (Song) -> Unit,
    private val onRowLongClick: (Song) -> Unit,
    private val rows: List<Song>,
    private val palette: MelvoPalette,
    private val onMore: (Song) -> Unit,
) {
    // 一行放若干等宽列，不补空柱。
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val chunk = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Columns after the first are preceded by a 24 dp spacer, and every column gets weight
            // 1.
            chunk.forEachIndexed { i, song ->
                if (i > 0) Spacer(Modifier.width(24.dp))
                Column(modifier = Modifier.weight(1f)) {
                    SongRow(
                        song.name,
                        MelvoStore.artistOf(song) + " · " + MelvoStore.albumOf(song).name,
                        MelvoStore.albumOf(song),
                        playing = !selectionMode && song.id == playingId,
                        checked = if (selectionMode) song.id in selected else null,
                        onClick = remember(onRowClick, song) {
                            {
                                onRowClick(song)
                            }
                        },
                        onLongClick = remember(onRowLongClick, song) {
                            {
                                onRowLongClick(song)
                            }
                        },
                        trailing = {
                            SongRowTrailing(song, palette, selectionMode) { onMore(song) }(this)
                        }
                    )
                    // A divider is drawn under every column when the chunk index is below
                    // rows.lastIndex.
                    if (index < rows.lastIndex) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(palette.divider))
                    }
                }
            }
        }
    }
}

/**
 * Click action for a folder row: it arms the row's morph anchor, then opens folder detail keyed by
 * folder name.
 */
private class FolderOpenAction(
    private val anchor: MorphAnchor,
    private val onOpenDetail: (kind: String, id: String) -> Unit,
    private val folder: Folder,
) : Function0<Unit> {
  override fun invoke() {
    anchor.arm()
    onOpenDetail("folder", folder.name)
  }
}

/**
 * Click action for a genre chip: it opens genre detail keyed by genre name.
 */
private class GenreClickAction(
    private val onOpenDetail: (String, String) -> Unit,
    private val genre: Genre,
) : () -> Unit {
    override fun invoke() = onOpenDetail("genre", genre.name)
}
