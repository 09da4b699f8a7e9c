package plan.jiyiho.cn.melvo.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.components.FLOW_MOTIONS
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.MvActionRow
import plan.jiyiho.cn.melvo.ui.components.MvChoiceSheet
import plan.jiyiho.cn.melvo.ui.components.MvDialog
import plan.jiyiho.cn.melvo.ui.components.MvDialogButtons
import plan.jiyiho.cn.melvo.ui.components.MvDialogTitle
import plan.jiyiho.cn.melvo.ui.components.MvDropdownMenu
import plan.jiyiho.cn.melvo.ui.components.MvEmpty
import plan.jiyiho.cn.melvo.ui.components.MvMenuItem
import plan.jiyiho.cn.melvo.ui.components.MvMetaLink
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.components.fmtDur
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * Player screen. With a current song and album it shows one of three layouts chosen by
 * settings.playerStyle; otherwise it shows only a collapse button and an empty state. forceClassic
 * always uses the classic layout and turns the bottom bar into an editor for its buttons. Sheets,
 * menus and dialogs come after the content so they draw above it.
 */
@Composable
fun PlayerScreen(
    onBack: () -> Unit,
    onTune: () -> Unit = {},
    onPlayerStyle: () -> Unit = {},
    onSearch: (String, String) -> Unit = { _, _ -> },
    isCompact: Boolean = false,
    onBoundsChanged: (Rect) -> Unit = {},
    forceClassic: Boolean = false,
    openQueueTick: Int = 0,
) {
    val pal = LocalMelvoPalette.current
    val window = rememberMvWindow()
    val ps by PlayerController.state.collectAsState()
    val storeState by MelvoStore.state.collectAsState()
    val song = ps.songId?.let { MelvoStore.song(it) }
    val album = song?.let { MelvoStore.albumOf(it) }

    var lyricRev by remember { mutableStateOf(0) } // 歌词改变 → +1 触发重读
    var lrcImportResult by remember { mutableStateOf<String?>(null) }
    // PlayerController.lyric() is only re-read when the song or lyricRev changes. Any path that
    // stores new lyrics for the current song must bump lyricRev, or the screen keeps showing the
    // old lines.
    val lyricLines = remember(ps.songId, lyricRev) { PlayerController.lyric() }
    var lrcSearching by remember { mutableStateOf(false) } // 没歌词：后台正在联网找
    var showLyric by rememberSaveable { mutableStateOf(false) }
    var amView by rememberSaveable { mutableStateOf(0) }
    var showQueue by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var menuAnchor by remember { mutableStateOf<Rect?>(null) }
    var showSourceSheet by remember { mutableStateOf(false) }
    var showLrcDialog by remember { mutableStateOf(false) }
    var showClearQueue by remember { mutableStateOf(false) }
    var showQueueItemMenu by remember { mutableStateOf(false) }
    var queueItemIdx by remember { mutableStateOf(0) }
    var showLrcSearch by remember { mutableStateOf(false) }
    var lrcQuery by remember { mutableStateOf("") }
    var lrcLoading by remember { mutableStateOf(false) }
    var lrcResults by remember { mutableStateOf<List<String>?>(null) }
    var lrcTarget by remember { mutableStateOf<Song?>(null) }
    var lrcError by remember { mutableStateOf<String?>(null) }
    // In edit mode the first tab starts selected, and -1 selects no tab in normal use. The initial
    // value is computed once and then restored across recreation.
    var bottomTab by rememberSaveable { mutableStateOf(if (forceClassic) 0 else -1) }
    var showMotionSheet by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each search starts with the song name as its query and clears earlier results.
    fun openLrcSearch(s: Song) {
        lrcQuery = s.name
        lrcResults = null
        lrcTarget = s
        showLrcSearch = true
    }

    // The song is looked up when the file comes back, not when the picker opened, so the lyrics
    // are saved to whichever song is playing at that moment. A cancelled picker delivers a null
    // uri and does nothing.
    val lrcPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val s = ps.songId?.let { MelvoStore.song(it) }
        if (uri != null && s != null) {
            scope.launch {
                val text = withContext(Dispatchers.IO) {
                    // A null stream gives null text, which shows the read-failure message. The
                    // reader is closed by use.
                    ctx.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                }
                if (text != null) {
                    // The parsed lines are stored for that song id, and bumping lyricRev makes
                    // lyricLines re-read them. The dialog closes only on this path, so a failure
                    // message stays visible.
                    MelvoStore.saveLyrics(s.id, parseLrc(text).lines)
                    lyricRev++
                    showLrcDialog = false
                } else {
                    lrcImportResult = "读取失败"
                }
            }
        }
    }

    // 没歌词的歌：外部元数据就绪后自动联网找词，拿到词后重读
    LaunchedEffect(ps.songId, ps.metaRev, lyricRev) {
        // Runs again whenever the song, its external metadata revision or the lyric revision
        // changes, and a restart cancels a fetch still in flight. A successful fetch bumps
        // lyricRev, which re-reads lyricLines. If lyric() now returns the fetched lines, the list
        // is no longer empty, so the rerun stops here instead of looping. A failed fetch is not
        // retried until the song or metaRev changes.
        val s = ps.songId?.let { MelvoStore.song(it) }
        // With no song, existing lyrics, or external metadata that is not settled yet, there is
        // nothing to search for. The searching flag is cleared so the empty view offers the manual
        // buttons again.
        if (s == null || lyricLines.isNotEmpty() || !MelvoStore.isExternalMetaSettled(s.id)) {
            lrcSearching = false
            return@LaunchedEffect
        }
        lrcSearching = true
        // An artist lookup that throws falls back to an empty artist instead of cancelling the
        // search.
        val artist = runCatching { MelvoStore.artistOf(s) }.getOrElse { "" }
        val ok = withContext(Dispatchers.IO) { fetchLrcOnline(ctx, s, artist) }
        if (ok) lyricRev++
        lrcSearching = false
    }

    // playerStyle 1 selects the Am layout and 2 the Ytm layout. Any other value, or forceClassic,
    // keeps the classic layout below.
    val useAm = storeState.settings.playerStyle == 1 && !forceClassic
    val useYtm = storeState.settings.playerStyle == 2 && !forceClassic

    // 外部请求打开队列：原生式切到队列页，旧版弹出队列面板
    LaunchedEffect(openQueueTick) {
        // Tick 0 is the default and never opens anything; only a raised tick does. The classic
        // layout opens the queue sheet, while the other two switch amView to 2.
        if (openQueueTick > 0) {
            if (!useAm && !useYtm) showQueue = true else amView = 2
        }
    }

    Box(Modifier.fillMaxSize().background(pal.background)) {
        // 旧版播放页背景（原生式不叠背景）
        if (album != null && !useAm && !useYtm) {
            // playerBg 1 draws DynBg and 2 the mesh background with the chosen motion. Other
            // values leave the plain background.
            when (storeState.settings.playerBg) {
                1 -> DynBg(album)
                2 -> MeshBg(album, storeState.settings.playerMotion)
                else -> {}
            }
        }
        // Both the song and its album are needed. A songId that does not resolve falls through to
        // the empty state.
        if (song != null && album != null) {
            if (useYtm) {
                YtmPlayer(
                    amView, { amView = it }, lyricLines, lrcSearching, isCompact, onBoundsChanged,
                    { showMenu = true }, { r -> menuAnchor = r }, onTune,
                    { lrcImportResult = null; showLrcDialog = true },
                    { openLrcSearch(song) },
                    { i -> queueItemIdx = i; showQueueItemMenu = true },
                    { onSearch("artist", MelvoStore.artistOf(song)) },
                    { onSearch("album", MelvoStore.albumOf(song).name) },
                    onBack,
                )
            } else if (useAm) {
                AmPlayer(
                    amView, { amView = it }, lyricLines, lrcSearching, isCompact, onBoundsChanged,
                    { showMenu = true }, { r -> menuAnchor = r }, { showSourceSheet = true },
                    { lrcImportResult = null; showLrcDialog = true },
                    { openLrcSearch(song) },
                    { showClearQueue = true },
                    { i -> queueItemIdx = i; showQueueItemMenu = true },
                    { onSearch("artist", MelvoStore.artistOf(song)) },
                    { onSearch("album", MelvoStore.albumOf(song).name) },
                )
            } else {
                val durSec = song.durSec
                // Fraction of the track played, clamped to 0..1. A zero or negative duration gives
                // 0 instead of dividing by it. Example: posSec 90 of durSec 240 gives 0.375.
                val progress = if (durSec > 0) (ps.posSec / durSec).coerceIn(0f, 1f) else 0f
                val liked = song.liked
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconBtn(Icons.Outlined.KeyboardArrowDown, pal.onSurface, onBack)
                        Column(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { showSourceSheet = true }
                                .padding(vertical = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("正在播放", color = pal.onSurface, style = MvText.meta)
                            Text(
                                ps.source,
                                Modifier.padding(start = 12.dp, top = 2.dp, end = 12.dp),
                                color = pal.secondary,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MvText.caption,
                            )
                        }
                        // 锚点：下拉菜单从这里弹出
                        Box(Modifier.onGloballyPositioned { menuAnchor = it.boundsInWindow() }) {
                            IconBtn(Icons.Outlined.MoreVert, pal.onSurface, { showMenu = true })
                        }
                    }

                    // dir makes the lyrics slide in from below while the cover leaves upward, and
                    // the reverse when going back. Each moves an eighth of the stage height, e.g.
                    // 100 px on an 800 px stage. Entering takes 300 ms and leaving 200 ms.
                    AnimatedContent(
                        targetState = showLyric,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        transitionSpec = {
                            val dir = if (targetState) 1 else -1
                            (fadeIn(tween(300, easing = LinearEasing)) +
                                slideInVertically(tween(300, easing = MvMotion.enter)) { dir * it / 8 }) togetherWith
                                (fadeOut(tween(200, easing = MvMotion.exit)) +
                                    slideOutVertically(tween(200, easing = MvMotion.exit)) { -dir * it / 8 })
                        },
                        label = "stage",
                    ) { lyric ->
                        if (lyric) {
                            if (lyricLines.isEmpty()) {
                                Column(
                                    Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text(if (lrcSearching) "正在找歌词…" else "暂无歌词", style = MvText.caption)
                                    if (!lrcSearching) {
                                        GhostButton("本地歌词", onClick = { lrcImportResult = null; showLrcDialog = true })
                                        GhostButton("搜索歌词", onClick = { openLrcSearch(song) })
                                    }
                                }
                            } else {
                                LazyColumn(
                                    Modifier.fillMaxSize()
                                        .padding(horizontal = if (window.wideContent) 32.dp else Dim.margin),
                                ) {
                                    items(lyricLines) { line -> Text(line.text, style = MvText.meta) }
                                }
                            }
                        } else {
                            Box(
                                Modifier.fillMaxSize()
                                    .padding(horizontal = if (window.wideContent) 32.dp else Dim.margin),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The cover's bounds in window coordinates go to onBoundsChanged
                                // on every layout pass.
                                Cover(
                                    album,
                                    Modifier.aspectRatio(1f)
                                        .onGloballyPositioned { onBoundsChanged(it.boundsInWindow()) },
                                    if (isCompact) 12.dp else 20.dp,
                                )
                            }
                        }
                    }

                    Row(
                        Modifier.fillMaxWidth()
                            .padding(horizontal = if (window.wideContent) 32.dp else Dim.margin),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AnimatedContent(
                            targetState = song,
                            modifier = Modifier.weight(1f),
                            transitionSpec = {
                                (fadeIn(tween(240, easing = MvMotion.enter)) +
                                    slideInVertically(tween(240, easing = MvMotion.enter)) { it / 3 }) togetherWith
                                    fadeOut(tween(160, easing = MvMotion.exit))
                            },
                            label = "meta",
                        ) { s ->
                            val sAlbum = MelvoStore.albumOf(s)
                            Column {
                                MvMetaLink(s.name, MvText.playerTitle, pal.onSurface, onClick = { onSearch("song", s.name) })
                                Spacer(Modifier.height(3.dp))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    MvMetaLink(
                                        MelvoStore.artistOf(s), MvText.playerArtist, pal.secondary,
                                        Modifier.weight(1f, fill = false),
                                    ) { onSearch("artist", MelvoStore.artistOf(s)) }
                                    Text(" · ", color = pal.secondary, style = MvText.playerArtist)
                                    MvMetaLink(
                                        sAlbum.name, MvText.playerArtist, pal.secondary,
                                        Modifier.weight(1f, fill = false),
                                    ) { onSearch("album", MelvoStore.albumOf(s).name) }
                                }
                            }
                        }
                        // 歌词带译文/音译时才给出切换键
                        val hasExtra = remember(lyricLines) {
                            lyricLines.any { it.translit != null || it.trans != null }
                        }
                        if (showLyric && hasExtra) {
                            val lyricView = storeState.settings.lyricView
                            // lyricView cycles 0 → 1 → 2 → 0. 1 shows the translate icon, 2 the
                            // language icon, and any other value the article icon.
                            IconBtn(
                                when (lyricView) {
                                    1 -> MvIcons.Outlined.translate
                                    2 -> MvIcons.Outlined.language
                                    else -> MvIcons.Outlined.article
                                },
                                pal.secondary,
                                { MelvoStore.setLyricView((storeState.settings.lyricView + 1) % 3) },
                            )
                        }
                        val likedTint by animateColorAsState(
                            if (liked) pal.accent else pal.onSurface,
                            tween(160, easing = MvMotion.standard),
                            label = "likedTint",
                        )
                        // The like pop scales to 1.25 in 120 ms and back to 1 in 160 ms. The like
                        // is toggled first, so the tint animation runs alongside the pop.
                        val likeScale = remember { Animatable(1f) }
                        Box(Modifier.graphicsLayer { scaleX = likeScale.value; scaleY = likeScale.value }) {
                            IconBtn(
                                if (liked) Icons.Filled.Favorite else Icons.Outlined.Favorite,
                                likedTint,
                                {
                                    MelvoStore.toggleLike(song.id)
                                    scope.launch {
                                        likeScale.animateTo(1.25f, tween(120))
                                        likeScale.animateTo(1f, tween(160))
                                    }
                                },
                                iconSize = 24.dp,
                            )
                        }
                    }

                    Column(Modifier.fillMaxWidth().padding(horizontal = Dim.margin).padding(top = 14.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(fmtDur(ps.posSec), color = pal.secondary, style = MvText.caption)
                            Spacer(Modifier.weight(1f))
                            Text(fmtDur(durSec.toFloat()), color = pal.secondary, style = MvText.caption)
                        }
                        val coverAccent = rememberCoverAccent(MelvoStore.albumOf(song))
                        // The bar reports a fraction and seek takes seconds: f 0.5 on a 200 s
                        // track seeks to 100 s.
                        SeekBar(progress, coverAccent) { f -> PlayerController.seek(f * durSec) }
                    }

                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = Dim.margin).padding(top = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val shuffleTint by animateColorAsState(
                            if (ps.shuffle) pal.accent else pal.secondary,
                            tween(160),
                            label = "shuffleTint",
                        )
                        IconBtn(MvIcons.Outlined.shuffle, shuffleTint, { PlayerController.toggleShuffle() })
                        IconBtn(MvIcons.Outlined.skipPrevious, pal.onSurface, { PlayerController.prev() })
                        PlayBtn(ps.playing, { PlayerController.togglePlay() })
                        IconBtn(MvIcons.Outlined.skipNext, pal.onSurface, { PlayerController.next() })
                        // repeat 2 shows the repeat-one icon. The tint is secondary for 0,
                        // onSurface for 1 and accent for any other value.
                        val repeatIcon = if (ps.repeat == 2) MvIcons.Filled.repeatOne else MvIcons.Outlined.repeat
                        val repeat = ps.repeat
                        val repeatTint by animateColorAsState(
                            when (repeat) {
                                0 -> pal.secondary
                                1 -> pal.onSurface
                                else -> pal.accent
                            },
                            tween(160),
                            label = "repeatTint",
                        )
                        IconBtn(repeatIcon, repeatTint, { PlayerController.cycleRepeat() })
                    }

                    // 底栏编辑模式：按当前标签开关对应按钮
                    if (forceClassic) {
                        // bottomTab starts at 0 in edit mode, so the else branch here means tab 2,
                        // the tune button. The second button flips the setting for the selected
                        // tab, while the label toggle is one flag shared by all buttons.
                        val settings = storeState.settings
                        val bottomOn = when (bottomTab) {
                            0 -> settings.bottomLyric
                            1 -> settings.bottomQueue
                            else -> settings.bottomTune
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = Dim.margin).padding(top = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            GhostButton(
                                if (settings.bottomLabels) "隐藏文字" else "显示文字",
                                Modifier.weight(1f),
                                onClick = { MelvoStore.setBottomLabels(!settings.bottomLabels) },
                            )
                            GhostButton(
                                if (bottomOn) "移除" else "加回",
                                Modifier.weight(1f),
                                onClick = {
                                    when (bottomTab) {
                                        0 -> MelvoStore.setBottomLyric(!bottomOn)
                                        1 -> MelvoStore.setBottomQueue(!bottomOn)
                                        else -> MelvoStore.setBottomTune(!bottomOn)
                                    }
                                },
                            )
                        }
                        if (settings.playerBg == 2) {
                            // playerMotion is clamped into the FLOW_MOTIONS range, so an
                            // out-of-range stored value still shows a name.
                            GhostButton(
                                "流动动效 · ${FLOW_MOTIONS[settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex)]}",
                                Modifier.fillMaxWidth().padding(horizontal = Dim.margin).padding(top = 8.dp),
                                onClick = { showMotionSheet = true },
                            )
                        }
                    }

                    Row(
                        Modifier.fillMaxWidth()
                            .padding(top = 10.dp)
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val settings = storeState.settings
                        // Outside edit mode a button appears only if enabled in settings. In edit
                        // mode all three appear, the selected tab always gets its label, and the
                        // fifth argument is true for buttons removed in settings.
                        if (forceClassic || settings.bottomLyric) {
                            BottomAct(
                                MvIcons.Outlined.lyrics, "歌词",
                                if (forceClassic) bottomTab == 0 else showLyric,
                                if (forceClassic) settings.bottomLabels || bottomTab == 0 else settings.bottomLabels,
                                forceClassic && !settings.bottomLyric,
                                forceClassic && bottomTab == 0,
                                { if (forceClassic) bottomTab = 0 else showLyric = !showLyric },
                            )
                        }
                        if (forceClassic || settings.bottomQueue) {
                            BottomAct(
                                MvIcons.Outlined.queueMusic, "队列",
                                if (forceClassic) bottomTab == 1 else showQueue,
                                if (forceClassic) settings.bottomLabels || bottomTab == 1 else settings.bottomLabels,
                                forceClassic && !settings.bottomQueue,
                                forceClassic && bottomTab == 1,
                                { if (forceClassic) bottomTab = 1 else showQueue = true },
                            )
                        }
                        // Outside edit mode the tune button is never marked selected, because it
                        // calls onTune instead of toggling state on this screen.
                        if (forceClassic || settings.bottomTune) {
                            BottomAct(
                                MvIcons.Outlined.tune, "音效",
                                forceClassic && bottomTab == 2,
                                if (forceClassic) settings.bottomLabels || bottomTab == 2 else settings.bottomLabels,
                                forceClassic && !settings.bottomTune,
                                forceClassic && bottomTab == 2,
                                { if (forceClassic) bottomTab = 2 else onTune() },
                            )
                        }
                    }
                }
            }
        } else {
            // 无歌曲：只留收起键和空状态
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconBtn(Icons.Outlined.KeyboardArrowDown, pal.onSurface, onBack)
                }
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    MvEmpty("随便点一首歌开始") {
                        GhostButton("返回", onClick = { onBack() })
                    }
                }
            }
        }

        // The same clamp keeps the selected index valid for the sheet.
        MvChoiceSheet(
            "流动动效",
            FLOW_MOTIONS,
            storeState.settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex),
            { showMotionSheet = false },
            showMotionSheet,
            { i ->
                MelvoStore.setPlayerMotion(i)
                showMotionSheet = false
            },
        )

        MvChoiceSheet(
            "播放来源",
            listOf("最近播放", "我的收藏"),
            null,
            { showSourceSheet = false },
            showSourceSheet,
            { i ->
                showSourceSheet = false
                val label = if (i == 0) "最近播放" else "我的收藏"
                // Index 0 plays the recent history and any other index plays the favorites. An
                // empty list starts nothing; otherwise playback starts at the first id, with the
                // label as its source.
                val ids = if (i == 0) storeState.history else MelvoStore.favoriteIds
                if (ids.isNotEmpty()) PlayerController.playFrom(ids, 0, label)
            },
        )

        MvDropdownMenu(
            menuAnchor,
            showMenu,
            { showMenu = false },
            listOf(
                MvMenuItem("音效与倍速", MvIcons.Outlined.tune),
                MvMenuItem("播放器样式", MvIcons.Outlined.formatPaint),
                MvMenuItem("搜索歌词", Icons.Outlined.Search),
                MvMenuItem("定时关闭", MvIcons.Outlined.alarm, false, false, false, true),
            ),
            { i ->
                showMenu = false
                // Indices follow the item list above. Both the first entry and the timer entry
                // (index 3) call onTune, so reordering the list means updating this mapping too.
                when (i) {
                    0, 3 -> onTune()
                    1 -> onPlayerStyle()
                    2 -> if (song != null) openLrcSearch(song)
                }
            },
            if (album != null) {
                { Cover(album, Modifier.fillMaxSize().blur(34.dp), 0.dp) }
            } else null,
        )

        MvSheet({ showQueue = false }, showQueue) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Dim.margin),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("播放队列", Modifier.weight(1f), color = pal.onSurface, style = MvText.meta)
                GhostButton("清空", onClick = { showClearQueue = true })
            }
            // Entries whose id no longer resolves to a song are skipped, but i stays the position
            // in ps.queue, so the item menu moves or removes the right slot.
            ps.queue.forEachIndexed { i, id ->
                val q = MelvoStore.song(id) ?: return@forEachIndexed
                Text(
                    q.name,
                    Modifier.fillMaxWidth()
                        .clickable { queueItemIdx = i; showQueueItemMenu = true }
                        .padding(horizontal = Dim.margin, vertical = 10.dp),
                    color = if (id == ps.songId) pal.accent else pal.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }

        MvSheet({ showQueueItemMenu = false }, showQueueItemMenu) {
            Column {
                // Up is disabled at index 0 and down at the last index, so these buttons only pass
                // positions inside the queue to moveQueue.
                MvActionRow("上移", enabled = queueItemIdx > 0) {
                    PlayerController.moveQueue(queueItemIdx, queueItemIdx - 1)
                    showQueueItemMenu = false
                }
                MvActionRow("下移", enabled = queueItemIdx < ps.queue.size - 1) {
                    PlayerController.moveQueue(queueItemIdx, queueItemIdx + 1)
                    showQueueItemMenu = false
                }
                MvActionRow("从队列移除") {
                    PlayerController.removeAt(queueItemIdx)
                    showQueueItemMenu = false
                }
            }
            Spacer(Modifier.height(Dim.gap))
        }

        MvDialog({ showClearQueue = false }, showClearQueue) {
            MvDialogTitle("清空队列")
            MvDialogButtons(
                "清空",
                danger = true,
                onConfirm = {
                    showClearQueue = false
                    PlayerController.clearQueue()
                },
                onCancel = { showClearQueue = false },
            )
        }

        MvDialog({ showLrcDialog = false }, showLrcDialog) {
            MvDialogTitle("修改歌词")
            lrcImportResult?.let { Text(it, style = MvText.caption) }
            // Any file type is accepted; the content is parsed as LRC text whatever its type.
            MvDialogButtons(
                "选择文件",
                onConfirm = {
                    lrcImportResult = null
                    lrcPicker.launch(arrayOf("*/*"))
                },
                onCancel = { showLrcDialog = false },
            )
        }

        MvSheet({ showLrcSearch = false }, showLrcSearch) {
            // lrcTarget is set by openLrcSearch and keeps the song the sheet was opened for, even
            // if playback moves on.
            val target = lrcTarget
            Column(Modifier.fillMaxWidth().padding(horizontal = Dim.margin)) {
                MvDialogTitle("搜索歌词")
                Text(lrcQuery, color = pal.onSurface, style = MvText.meta)
                lrcError?.let { Text(it, color = pal.secondary, style = MvText.caption) }
                GhostButton(
                    if (lrcLoading) "搜索中…" else "搜索",
                    onClick = {
                        if (target != null && !lrcLoading) {
                            // The loading flag blocks a second search while one is running. It is
                            // cleared before the result is checked, whatever the outcome.
                            lrcLoading = true
                            lrcError = null
                            scope.launch {
                                val ok = withContext(Dispatchers.IO) {
                                    fetchLrcOnline(ctx, target, MelvoStore.artistOf(target))
                                }
                                lrcLoading = false
                                if (ok) {
                                    // ps is read when the search finishes, so lyricRev is bumped
                                    // only if the searched song is still the one playing.
                                    // Otherwise that song's lyrics are read fresh when it plays
                                    // again, because the remember above is keyed on songId.
                                    if (ps.songId == target.id) lyricRev++
                                    showLrcSearch = false
                                } else {
                                    lrcError = "没有找到歌词"
                                }
                            }
                        }
                    },
                )
            }
            Spacer(Modifier.height(Dim.gap))
        }
    }
}
