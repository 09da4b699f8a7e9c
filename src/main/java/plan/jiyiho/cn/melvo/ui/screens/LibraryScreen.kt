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
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.MvChoiceSheet
import plan.jiyiho.cn.melvo.ui.components.MvDropdownMenu
import plan.jiyiho.cn.melvo.ui.components.MvGlassPill
import plan.jiyiho.cn.melvo.ui.components.MvLensDock
import plan.jiyiho.cn.melvo.ui.components.MvMenuItem
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

private val LIB_TABS = listOf("歌曲", "专辑", "歌手", "文件夹", "流派")
private val SORT_OPTIONS = listOf("最近添加", "歌曲名称", "艺术家", "专辑", "播放次数")

@Composable
fun LibraryScreen(
    bottomPad: Dp,
    onPlaySongs: (List<String>, Int, String) -> Unit,
    onOpenDetail: (String, String) -> Unit
) {
    val palette = LocalMelvoPalette.current
    val data by MelvoStore.state.collectAsState()
    val player by PlayerController.state.collectAsState()

    /** 0 歌曲 / 1 专辑 / 2 歌手 / 3 文件夹 / 4 流派 */
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // 切页滑动方向：1 向左滑入，-1 向右滑入
    var slideDir by remember { mutableStateOf(1) }
    /** 0 最近添加 / 1 名称 / 2 艺术家 / 3 专辑 / 4 播放次数 */
    var sortMode by rememberSaveable { mutableIntStateOf(0) }
    var sortOpen by remember { mutableStateOf(false) }
    var sortAnchor by remember { mutableStateOf<Rect?>(null) }
    var selectMode by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var menuSongId by remember { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    var addIds by remember { mutableStateOf<List<String>?>(null) }
    var addOpen by remember { mutableStateOf(false) }

    // 切页时内容先模糊再淡回清晰
    val tabBlur = remember { Animatable(0f) }
    var lastTabForBlur by remember { mutableIntStateOf(tab) }
    LaunchedEffect(tab) {
        // LaunchedEffect also runs on first composition and after state restore. lastTabForBlur
        // starts equal to tab, so only a real tab change triggers the blur.
        if (lastTabForBlur == tab) return@LaunchedEffect
        lastTabForBlur = tab
        // The blur jumps straight to full strength, then fades to sharp over 300 ms.
        tabBlur.snapTo(1f)
        tabBlur.animateTo(0f, tween(300, easing = MvMotion.standard))
    }

    // A Chinese-locale Collator orders names by locale rules rather than raw code-point order.
    val collator = remember { Collator.getInstance(Locale.CHINA) }
    // sortWith and sortByDescending are stable, so songs with equal keys keep their order from the
    // store.
    val sorted = remember(data.songs, sortMode, collator) {
        // The list is copied so sorting never reorders data.songs itself.
        val list = data.songs.toMutableList()
        when (sortMode) {
            1 -> list.sortWith { a, b -> collator.compare(a.name, b.name) }
            2 -> list.sortWith { a, b -> collator.compare(MelvoStore.artistOf(a), MelvoStore.artistOf(b)) }
            3 -> list.sortWith { a, b -> collator.compare(MelvoStore.albumOf(a).name, MelvoStore.albumOf(b).name) }
            4 -> list.sortByDescending { it.plays }
            else -> list.sortByDescending { it.added }
        }
        list
    }
    val sortedIds = sorted.map { it.id }

    val density = LocalDensity.current
    val slidePx = with(density) { 24.dp.roundToPx() }
    // The status-bar inset is clamped to at least 24dp, so the header never sits too high when the
    // reported inset is small or zero.
    val top = maxOf(with(density) { WindowInsets.statusBars.getTop(density).toDp() }, 24.dp)

    // 内容层录入此图层，供浮条与玻璃条折射采样
    val layer = rememberGraphicsLayer()
    var lensPos by remember { mutableStateOf(Offset.Zero) }

    val songsListState = rememberLazyListState()
    val albumsGridState = rememberLazyGridState()
    val artistsListState = rememberLazyListState()
    val foldersListState = rememberLazyListState()
    val genresGridState = rememberLazyGridState()

    val artists = remember { MelvoStore.artists }
    // 按专辑顺序排列的全部歌曲 id，专辑内按 id 升序
    val albumOrderIds = remember(data) {
        data.albums.flatMap { album ->
            data.songs.filter { it.albumId == album.id }.sortedBy { it.id }.map { it.id }
        }
    }

    // Minutes are floored but shown as at least 1 when any song exists. For example, 45 s gives 1,
    // 150 s gives 2, and an empty list gives 0.
    val totalMin = if (sorted.isEmpty()) 0L else maxOf(1L, sorted.sumOf { it.durSec.toLong() } / 60L)
    val stats = when (tab) {
        0 -> "${sorted.size} 首 · $totalMin 分钟"
        1 -> "${data.albums.size} 张专辑"
        2 -> "${artists.size} 位歌手"
        3 -> "扫描范围 · ${data.songs.size} 首"
        else -> "${data.genres.size} 个流派"
    }
    // These ids line up with the current tab's order. Folders and genres give null. The artists
    // tab uses plain store order.
    val playIds = when (tab) {
        0 -> sortedIds
        1 -> albumOrderIds
        2 -> data.songs.map { it.id }
        else -> null
    }
    val source = when (tab) {
        0 -> "曲库·歌曲"
        1 -> "曲库·专辑"
        2 -> "曲库·歌手"
        else -> "曲库"
    }

    // Stacked offsets: with top = 24dp, the dock sits at 32dp, the pill at 88dp and content starts
    // at 150dp.
    val dockTop = top + 8.dp
    val pillTop = dockTop + 56.dp
    val contentTop = pillTop + 62.dp

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
    ) {
        AnimatedContent(
            targetState = tab,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val blur = tabBlur.value
                    // RenderEffect exists only from API 31 (S). Older devices switch tabs without
                    // blur. The threshold skips building an effect once the animation has settled
                    // near zero.
                    if (blur > 0.001f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // The radius scales linearly with the animation value: 1 gives 14px and
                        // 0.5 gives 7px.
                        val radius = blur * 14f
                        renderEffect = RenderEffect
                            .createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                            .asComposeRenderEffect()
                    }
                }
                .onGloballyPositioned { lensPos = it.positionInWindow() }
                .drawWithContent {
                    // Content is recorded into the shared layer once and drawn from it. MvLensDock
                    // and MvGlassPill sample the same recording without drawing the content twice.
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
                0 -> LibRows(
                    songs = sorted,
                    ids = sortedIds,
                    player = player,
                    topPad = contentTop,
                    bottomPad = bottomPad,
                    listState = songsListState,
                    selectMode = selectMode,
                    selected = selected,
                    onSelectModeChange = { selectMode = it },
                    onSelectedChange = { selected = it },
                    onPlaySongs = onPlaySongs,
                    onMenu = { id ->
                        menuSongId = id
                        menuOpen = true
                    }
                )
                1 -> AlbumsView(
                    topPad = contentTop,
                    bottomPad = bottomPad,
                    gridState = albumsGridState,
                    onOpenDetail = onOpenDetail
                )
                2 -> ArtistsView(
                    topPad = contentTop,
                    bottomPad = bottomPad,
                    listState = artistsListState,
                    onOpenDetail = onOpenDetail
                )
                3 -> FoldersView(
                    topPad = contentTop,
                    bottomPad = bottomPad,
                    listState = foldersListState,
                    onOpenDetail = onOpenDetail
                )
                else -> GenresView(
                    topPad = contentTop,
                    bottomPad = bottomPad,
                    gridState = genresGridState,
                    onOpenDetail = onOpenDetail
                )
            }
        }

        MvLensDock(
            LIB_TABS.size,
            tab,
            Modifier
                .align(Alignment.TopCenter)
                .padding(top = dockTop),
            46.dp,
            containerState = layer,
            containerOffset = lensPos,
            onSelect = { next ->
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
            // Labels are clipped on one line at 11sp instead of ellipsised.
            Text(LIB_TABS[index], color = fg, fontSize = 11.sp, overflow = TextOverflow.Clip, maxLines = 1)
        }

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
            LibHeaderBar(
                tab = tab,
                stats = stats,
                source = source,
                playIds = playIds,
                sortedIds = sortedIds,
                player = player,
                sortMode = sortMode,
                selectMode = selectMode,
                selected = selected,
                onPlaySongs = onPlaySongs,
                onSelectModeChange = { selectMode = it },
                onSelectedChange = { selected = it },
                onSortClick = { anchor ->
                    sortAnchor = anchor
                    sortOpen = true
                },
                onAddToPlaylist = { ids ->
                    addIds = ids
                    addOpen = true
                }
            )
        }
    }

    MvDropdownMenu(
        sortAnchor,
        sortOpen,
        { sortOpen = false },
        SORT_OPTIONS.mapIndexed { index, label -> MvMenuItem(label, selected = index == sortMode) },
        { index ->
            sortMode = index
            sortOpen = false
        }
    )

    // This is null when no song is chosen yet or the chosen song has since been removed.
    val menuSong = data.songs.firstOrNull { it.id == menuSongId }
    MvSheet({ menuOpen = false }, menuOpen) {
        SongMenuContent(
            song = menuSong,
            palette = palette,
            ids = sortedIds,
            onPlaySongs = onPlaySongs,
            onOpenDetail = onOpenDetail,
            onDismiss = { menuOpen = false },
            onAddToPlaylist = { ids ->
                addIds = ids
                addOpen = true
            }
        )
    }

    val playlists = data.playlists
    MvChoiceSheet(
        "加入歌单",
        playlists.map { it.name },
        null,
        { addOpen = false },
        addOpen && playlists.isNotEmpty()
    ) { index ->
        MelvoStore.addToPlaylist(playlists[index].id, addIds ?: emptyList())
        addOpen = false
    }
}
