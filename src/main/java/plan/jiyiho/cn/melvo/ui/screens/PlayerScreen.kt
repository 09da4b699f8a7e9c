/*
 * Draws the now-playing screen and its lyric, seek and background pieces on top of the shared
 * PlayerController and MelvoStore state flows. PlayerScreen collects both flows and picks one of
 * three layouts from settings.playerStyle: YtmPlayer, AmPlayer or the inline classic column. It
 * also hosts the sheets, menu and dialogs that its local flags open. Lyrics are read through
 * PlayerController.lyric(), keyed on the song id and a revision counter, and the paths that store
 * new lyrics (file import, automatic match, candidate pick) bump that counter so the list is read
 * again. LyricStage extrapolates the playback position frame by frame between reported positions,
 * works out the current line and its fill fractions, and auto-scrolls unless the user has taken
 * over the list. The seek bars, play button, bottom actions and backgrounds are leaf composables
 * driven by their parameters and the palette.
 */
@file:JvmName("PlayerScreenKt")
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
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import plan.jiyiho.cn.melvo.data.AppData
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.components.rememberReadySpec
import android.annotation.SuppressLint
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalDensity
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.unit.Density
import kotlin.ranges.coerceAtMost
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import plan.jiyiho.cn.melvo.data.LrcLibrary
import plan.jiyiho.cn.melvo.player.PlayerState
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.fillMaxHeight
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.ui.adaptive.MvWindowInfo
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import plan.jiyiho.cn.melvo.ui.components.MvDialogBody
import kotlin.comparisons.minOf
import plan.jiyiho.cn.melvo.ui.components.MeshGradientBackdrop
import plan.jiyiho.cn.melvo.ui.components.meshColorsFor

/**
 * Full-screen player. forceClassic ignores the style setting and turns the bottom bar into an
 * editor for which actions it shows. openQueueTick opens the queue whenever it changes to a
 * positive value. onBoundsChanged receives the cover's window bounds. onSearch gets a kind
 * ("song", "artist" or "album") and the text to search for.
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
    // Both flows are collected here, so any change to the player or store state recomposes the
    // whole screen; song and album are then looked up from the ids in that state.
    val ps by PlayerController.state.collectAsState()
    val storeState by MelvoStore.state.collectAsState()
    // song is null when nothing is loaded or the store has no entry for the id, and that sends the
    // screen to its empty state below.
    val song = ps.songId?.let { MelvoStore.song(it) }
    val album = song?.let { MelvoStore.albumOf(it) }

    // Kept as a MutableState object, not only a delegated var, so the same counter can be handed
    // to the import action and candidate helpers that increment it from outside this function.
    val lyricRevState = remember { mutableStateOf(0) }
    var lyricRev by lyricRevState // 歌词改变 → +1 触发重读
    val lrcImportResultState = remember { mutableStateOf<String?>(null) }
    var lrcImportResult by lrcImportResultState
    // Re-read only when the song id or lyricRev changes; in between, the remembered list is
    // reused. Code that stores lyrics for the current song must therefore bump lyricRev to make
    // them appear.
    val lyricLines = remember(ps.songId, lyricRev) { PlayerController.lyric() }
    var lrcSearching by remember { mutableStateOf(false) } // 没歌词：后台正在联网找
    // rememberSaveable keeps the lyric toggle, the layout view index and the bottom tab across
    // configuration changes; the sheet and dialog flags use plain remember and reset to closed.
    var showLyric by rememberSaveable { mutableStateOf(false) }
    // View index handed to AmPlayer and YtmPlayer; the queue request below sets it to 2.
    var amView by rememberSaveable { mutableStateOf(0) }
    var showQueue by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    // Window bounds of the overflow button, written on every layout pass of its box; null until
    // the button has been placed once.
    var menuAnchor by remember { mutableStateOf<Rect?>(null) }
    var showSourceSheet by remember { mutableStateOf(false) }
    val showLrcDialogState = remember { mutableStateOf(false) }
    var showLrcDialog by showLrcDialogState
    var showClearQueue by remember { mutableStateOf(false) }
    var showQueueItemMenu by remember { mutableStateOf(false) }
    // Position in ps.queue picked by tapping a queue row; the queue item sheet moves or removes
    // the entry at this index.
    var queueItemIdx by remember { mutableStateOf(0) }
    val showLrcSearchState = remember { mutableStateOf(false) }
    var showLrcSearch by showLrcSearchState
    val lrcQueryState = remember { mutableStateOf("") }
    var lrcQuery by lrcQueryState
    var lrcLoading by remember { mutableStateOf(false) }
    var lrcResults by remember { mutableStateOf<List<String>?>(null) }
    // Song the search sheet works on. It is fixed when the sheet opens, so a track change while
    // the sheet is open does not redirect the search.
    var lrcTarget by remember { mutableStateOf<Song?>(null) }
    val lrcErrorState = remember { mutableStateOf<String?>(null) }
    var lrcError by lrcErrorState
    // Online candidates for the lyric search sheet, the search in flight and the one being applied.
    val lrcCands = remember { mutableStateOf<List<LrcLibrary.Candidate>?>(null) }
    val lrcCandSearching = remember { mutableStateOf(false) }
    val lrcPicking = remember { mutableStateOf<LrcLibrary.Candidate?>(null) }
    // In editor mode the lyric tab starts selected; otherwise the value is -1, which is none of
    // the tab indices 0, 1 and 2.
    var bottomTab by rememberSaveable { mutableStateOf(if (forceClassic) 0 else -1) }
    var showMotionSheet by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Local overload used by this screen: the query is the song name alone, and earlier results
    // and errors are cleared so the sheet opens fresh. Calls with one argument resolve to this
    // function rather than to the top-level five-argument one.
    fun openLrcSearch(s: Song) {
        lrcQuery = s.name
        lrcResults = null
        lrcError = null
        lrcTarget = s
        showLrcSearch = true
    }

    // OpenDocument delivers null when the picker is cancelled, and then nothing happens. The song
    // is looked up again from the player state when the result arrives.
    val lrcPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val s = ps.songId?.let { MelvoStore.song(it) }
        if (uri != null && s != null) {
            // A stored import bumps lyricRev, which makes lyricLines re-read them. The dialog
            // closes only on success, so a failure message stays visible.
            scope.launch { LrcImportAction(ctx, s.id, uri, lyricRevState, showLrcDialogState, lrcImportResultState)() }
        }
    }

    // 没歌词的歌：外部元数据就绪后自动联网找词，拿到词后重读
    LaunchedEffect(ps.songId, ps.metaRev, lyricRev) {
        // Keyed on the song, the external metadata revision and lyricRev, so a new key cancels a
        // running search and starts over. It searches only when a song is loaded, has no lyrics
        // and its external metadata has settled; otherwise it clears the searching flag and stops.
        val s = ps.songId?.let { MelvoStore.song(it) }
        if (s == null || lyricLines.isNotEmpty() || !MelvoStore.isExternalMetaSettled(s.id)) {
            lrcSearching = false
            return@LaunchedEffect
        }
        lrcSearching = true
        // A failing artist lookup falls back to an empty artist instead of aborting the match.
        val artist = runCatching { MelvoStore.artistOf(s) }.getOrElse { "" }
        // Matching runs on the IO dispatcher. On success lyricRev is bumped, which re-reads
        // lyricLines and relaunches this effect; if lines are now present, the relaunched run
        // stops at the first check.
        val ok = withContext(Dispatchers.IO) { autoMatchLyrics(ctx, s, artist) }
        if (ok) lyricRev++
        lrcSearching = false
    }

    // playerStyle 1 selects AmPlayer, 2 selects YtmPlayer and any other value the classic column;
    // forceClassic overrides both to classic.
    val useAm = storeState.settings.playerStyle == 1 && !forceClassic
    val useYtm = storeState.settings.playerStyle == 2 && !forceClassic

    // 外部请求打开队列：原生式切到队列页，旧版弹出队列面板
    LaunchedEffect(openQueueTick) {
        // Runs whenever the tick changes, and the initial 0 is ignored. The classic layout shows
        // the queue sheet; the other two switch their view to index 2.
        if (openQueueTick > 0) {
            if (!useAm && !useYtm) showQueue = true else amView = 2
        }
    }

    // Children stack in order: the background layer, the player layout, then the choice sheets,
    // menu, queue sheets and dialogs drawn over it.
    Box(Modifier.fillMaxSize().background(pal.background)) {
        // 旧版播放页背景（原生式不叠背景）
        if (album != null && !useAm && !useYtm) {
            // playerBg 1 draws the tinted cover background and 2 the mesh gradient with the stored
            // motion variant; any other value leaves the plain palette background.
            when (storeState.settings.playerBg) {
                1 -> DynBg(album)
                2 -> MeshBg(album, storeState.settings.playerMotion)
                else -> {}
            }
        }
        // Both song and album are needed; if either lookup fails, the empty state with only the
        // close button is shown.
        if (song != null && album != null) {
            if (useYtm) {
                // YtmPlayer receives onBack, while AmPlayer instead gets the source sheet and
                // clear-queue callbacks. Both route artist and album taps to onSearch with the
                // store's names for the current song.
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
                // Fraction of the track played, clamped to 0..1. Example: posSec 90 of durSec 180
                // gives 0.5, and a duration of 0 gives 0 instead of dividing by zero.
                val progress = if (durSec > 0) (ps.posSec / durSec).coerceIn(0f, 1f) else 0f
                val liked = song.liked
                // From top to bottom: the top bar, the cover or lyric stage, the title row, the
                // seek bar, the transport row, the optional editor row and the bottom actions.
                // Only the stage takes weight, so it absorbs the spare height.
                Column(Modifier.fillMaxSize().statusBarsPadding()) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconBtn(Icons.Outlined.KeyboardArrowDown, pal.onSurface, onBack)
                        // The centre of the top bar shows the play source and opens the source
                        // sheet when tapped.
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

                    // dir is 1 when switching to lyrics. The incoming content then slides in from
                    // one eighth of its height below while the old content slides up by the same
                    // amount, and the reverse happens when returning to the cover. Example: on an
                    // 800 px stage the lyrics start 100 px low.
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
                            // Empty lyrics are handled here, so the LyricStage in the other branch
                            // never reaches its own empty state and its import and search
                            // callbacks can stay empty. While a search is running, only the status
                            // text shows, without the two buttons.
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
                                // Karaoke fill, auto-follow and tap-a-line-to-seek.
                                LyricStage(
                                    Modifier.fillMaxSize()
                                        .padding(horizontal = if (window.wideContent) 32.dp else Dim.margin),
                                    lyricLines, storeState.settings.lyricView, lrcSearching, ps.posSec, ps.playing,
                                    { t -> PlayerController.seek(t.toFloat()) }, {}, {},
                                )
                            }
                        } else {
                            // Uses the same horizontal padding as the title row; the square cover
                            // reports its window bounds to onBoundsChanged every time it is
                            // placed.
                            Box(
                                Modifier.fillMaxSize()
                                    .padding(horizontal = if (window.wideContent) 32.dp else Dim.margin),
                                contentAlignment = Alignment.Center,
                            ) {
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
                        // Keyed on the song: the next song's title and artist rise from a third of
                        // their height and fade in over 240 ms, while the old ones fade out in 160
                        // ms.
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
                                // Title, artist and album each send their own text to onSearch
                                // with the matching kind.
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
                            // Recomputed only when the lyric list changes, not on every position
                            // update.
                            lyricLines.any { it.translit != null || it.trans != null }
                        }
                        // The mode button appears only on the lyric stage, and only when some line
                        // has a transliteration or a translation.
                        if (showLyric && hasExtra) {
                            val lyricView = storeState.settings.lyricView
                            // The icon shows the current lyricView, and a tap advances it with (v
                            // + 1) % 3, so the modes go 0 → 1 → 2 → 0.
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
                        // The heart tint fades to the accent colour when liked and back when not.
                        val likedTint by animateColorAsState(
                            if (liked) pal.accent else pal.onSurface,
                            tween(160, easing = MvMotion.standard),
                            label = "likedTint",
                        )
                        // Remembered so the scale survives recompositions. Each tap bounces it to
                        // 1.25 over 120 ms and back over 160 ms; a tap during a bounce cancels the
                        // running animateTo and starts again from the current scale.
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

                    // Elapsed and total time sit above the seek bar, both formatted with fmtDur.
                    Column(Modifier.fillMaxWidth().padding(horizontal = Dim.margin).padding(top = 14.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(fmtDur(ps.posSec), color = pal.secondary, style = MvText.caption)
                            Spacer(Modifier.weight(1f))
                            Text(fmtDur(durSec.toFloat()), color = pal.secondary, style = MvText.caption)
                        }
                        // The active track and the knob take the colour derived from the album
                        // cover.
                        val coverAccent = rememberCoverAccent(MelvoStore.albumOf(song))
                        // SeekBar reports a fraction, and multiplying it by the duration gives
                        // seconds. Example: 0.25 of a 200 s song seeks to 50 s.
                        SeekBar(progress, coverAccent) { f -> PlayerController.seek(f * durSec) }
                    }

                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = Dim.margin).padding(top = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The shuffle tint is the accent when shuffle is on and the secondary
                        // colour when it is off.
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
                        // onSurface for 1 and the accent otherwise, and cycleRepeat moves the
                        // state on.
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
                        // Editor row: bottomOn is the stored visibility of the action whose tab is
                        // selected, with any tab other than 0 and 1 treated as the tune action.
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
                            // Toggles the label setting for all bottom actions.
                            GhostButton(
                                if (settings.bottomLabels) "隐藏文字" else "显示文字",
                                Modifier.weight(1f),
                                onClick = { MelvoStore.setBottomLabels(!settings.bottomLabels) },
                            )
                            // Flips the selected action's stored visibility through setBottomAct
                            // with that action's key.
                            GhostButton(
                                if (bottomOn) "移除" else "加回",
                                Modifier.weight(1f),
                                onClick = {
                                    when (bottomTab) {
                                        0 -> MelvoStore.setBottomAct("lyric", !bottomOn)
                                        1 -> MelvoStore.setBottomAct("queue", !bottomOn)
                                        else -> MelvoStore.setBottomAct("tune", !bottomOn)
                                    }
                                },
                            )
                        }
                        // Only the mesh background has motion variants, so this button shows only
                        // for playerBg 2. The stored index is clamped into FLOW_MOTIONS, so a
                        // stored 9 with four entries shows the last name.
                        if (settings.playerBg == 2) {
                            GhostButton(
                                "流动动效 · ${FLOW_MOTIONS[settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex)]}",
                                Modifier.fillMaxWidth().padding(horizontal = Dim.margin).padding(top = 8.dp),
                                onClick = { showMotionSheet = true },
                            )
                        }
                    }

                    // Padded above the navigation bar inset so the actions stay clear of gesture
                    // or button bars.
                    Row(
                        Modifier.fillMaxWidth()
                            .padding(top = 10.dp)
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val settings = storeState.settings
                        // Outside the editor, an action shows only if its setting is on. In the
                        // editor all three show: greyed when their setting is off, outlined when
                        // their tab is selected, and a tap selects the tab instead of acting.
                        if (forceClassic || settings.bottomLyric) {
                            // In the editor, the selected tab shows its label even when labels are
                            // turned off.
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
                            // Outside the editor this opens the queue sheet; it does not close it.
                            BottomAct(
                                MvIcons.Outlined.queueMusic, "队列",
                                if (forceClassic) bottomTab == 1 else showQueue,
                                if (forceClassic) settings.bottomLabels || bottomTab == 1 else settings.bottomLabels,
                                forceClassic && !settings.bottomQueue,
                                forceClassic && bottomTab == 1,
                                { if (forceClassic) bottomTab = 1 else showQueue = true },
                            )
                        }
                        if (forceClassic || settings.bottomTune) {
                            // Outside the editor, the tune action is never shown as active,
                            // because it leaves for another screen through onTune.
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
                // Only the close button, with the empty message and a back button below it.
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

        // Motion picker: the current variant is clamped into range for the selection mark, and
        // choosing one stores it and closes the sheet.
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

        // Source picker with no item preselected; it replaces the queue with the recent history or
        // the favourites.
        MvChoiceSheet(
            "播放来源",
            listOf("最近播放", "我的收藏"),
            null,
            { showSourceSheet = false },
            showSourceSheet,
            { i ->
                showSourceSheet = false
                val label = if (i == 0) "最近播放" else "我的收藏"
                // Index 0 plays the history and any other index the favourites, starting from the
                // first entry. An empty list leaves playback unchanged, though the sheet has
                // already closed.
                val ids = if (i == 0) storeState.history else MelvoStore.favoriteIds
                if (ids.isNotEmpty()) PlayerController.playFrom(ids, 0, label)
            },
        )

        // Overflow menu anchored at menuAnchor, with a blurred cover as its backdrop when an album
        // is known.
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
                // Indexes 0 and 3 both call onTune, 1 opens the style screen and 2 opens the lyric
                // search for the current song.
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

        // Classic queue sheet: one row per queue id, with the playing id drawn in the accent
        // colour.
        MvSheet({ showQueue = false }, showQueue) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Dim.margin),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("播放队列", Modifier.weight(1f), color = pal.onSurface, style = MvText.meta)
                GhostButton("清空", onClick = { showClearQueue = true })
            }
            // Ids the store cannot resolve are skipped, but i still counts raw queue positions, so
            // queueItemIdx stays an index into ps.queue.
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

        // Acts on queueItemIdx and closes after each action.
        MvSheet({ showQueueItemMenu = false }, showQueueItemMenu) {
            Column {
                // Moving up is disabled at index 0 and moving down at the last index; with five
                // entries, index 4 cannot move down.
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

        // Asks for confirmation before clearing; the dialog closes before clearQueue runs.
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

        // Lyric file dialog: it shows the last import message, and choosing a file clears that
        // message and opens the system picker with no MIME restriction.
        MvDialog({ showLrcDialog = false }, showLrcDialog) {
            MvDialogTitle("修改歌词")
            lrcImportResult?.let { Text(it, style = MvText.caption) }
            MvDialogButtons(
                "选择文件",
                onConfirm = {
                    lrcImportResult = null
                    lrcPicker.launch(arrayOf("*/*"))
                },
                onCancel = { showLrcDialog = false },
            )
        }

        // Online lyric search sheet for lrcTarget, with an automatic-match button and a list of
        // candidates.
        MvSheet({ showLrcSearch = false }, showLrcSearch) {
            val target = lrcTarget
            Column(Modifier.fillMaxWidth().padding(horizontal = Dim.margin)) {
                MvDialogTitle("搜索歌词")
                Text(lrcQuery, color = pal.onSurface, style = MvText.meta)
                lrcError?.let { Text(it, color = pal.secondary, style = MvText.caption) }
                // The button runs the same automatic match as the background effect, and
                // lrcLoading blocks a second run while one is in flight.
                GhostButton(
                    if (lrcLoading) "搜索中…" else "搜索",
                    onClick = {
                        if (target != null && !lrcLoading) {
                            lrcLoading = true
                            lrcError = null
                            scope.launch {
                                val ok = withContext(Dispatchers.IO) {
                                    autoMatchLyrics(ctx, target, MelvoStore.artistOf(target))
                                }
                                lrcLoading = false
                                if (ok) {
                                    // lyricRev is bumped only when the target is still the playing
                                    // song. Either way a success closes the sheet, and a failure
                                    // keeps it open with an error line.
                                    if (ps.songId == target.id) lyricRev++
                                    showLrcSearch = false
                                } else {
                                    lrcError = "没有找到歌词"
                                }
                            }
                        }
                    },
                )
                // 候选：按歌名在线搜索的结果，点一条即导入为这首歌的歌词
                LaunchedEffect(target) { launchLrcSearch(scope, lrcQueryState, lrcCandSearching, lrcPicking, lrcErrorState, lrcCands) }
                // The candidate search starts when the sheet content enters composition and
                // whenever the target changes; the list stays empty until results arrive.
                val cands = lrcCands.value.orEmpty()
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Each row gets a content function built from the shared search, picking and
                    // player state, and calls it right away with this item scope and the row
                    // index.
                    items(cands.size) { i ->
                        CandidateListItem(
                            cands, rememberUpdatedState(ps), scope, ctx, cands, pal, lrcPicking, lrcCandSearching,
                            showLrcSearchState, lyricRevState, lrcErrorState,
                        )(this, i)
                    }
                }
            }
            Spacer(Modifier.height(Dim.gap))
        }
    }
}

// Starts a lyric search for the trimmed query unless one is running or a candidate is already chosen.
private fun launchLrcSearch(
    scope: CoroutineScope,
    queryText: MutableState<String>,
    loading: MutableState<Boolean>,
    selected: MutableState<LrcLibrary.Candidate?>,
    message: MutableState<String?>,
    candidates: MutableState<List<LrcLibrary.Candidate>?>
) {
    // Example: a query of "  Song  " is searched as "Song". An empty query, a search already
    // running or a candidate being applied leaves everything as it is.
    val q = queryText.value.trim()
    if (q.isEmpty() || loading.value || selected.value != null) return
    // The busy flag, the error and the old candidates are reset before the coroutine starts, so
    // the sheet shows a fresh search at once.
    loading.value = true
    message.value = null
    candidates.value = null
    // searchOnlineLrc receives the candidates and busy states directly instead of returning a
    // value.
    scope.launch { searchOnlineLrc(q, candidates, loading) }
}

/**
 * Tinted cover background with three layers: two soft radial colour blobs taken from the cover's
 * colours, a heavily blurred and enlarged copy of the cover over them on API 31 and later, and a
 * fade into the palette background toward the bottom.
 */
@Composable
private fun DynBg(spec: CoverSpec) {
    val palette = LocalMelvoPalette.current
    // Opacity of the whole tinted layer: 0.5 on a dark palette and 0.62 on a light one.
    val intensity = if (palette.isDark) 0.5f else 0.62f
    // 后台像素模糊仅 API 31+ 生效。
    val blurOk = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val ready = rememberReadySpec(spec)
    // Both tints crossfade over one second when the colours from the spec change, for example on a
    // track change.
    val tint1 by animateColorAsState(targetValue = Color(ready.c1), animationSpec = tween(1000), label = "dynC1")
    val tint2 by animateColorAsState(targetValue = Color(ready.c2), animationSpec = tween(1000), label = "dynC2")
    Box(modifier = Modifier.fillMaxSize()) {
        // 1. 低饱和渐变底
        Box(modifier = Modifier.fillMaxSize().alpha(intensity)) {
            // inner: a CSS-ish mesh, built from soft radial gradients
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The radius is 0.85 of the longer side. On a 1080 × 2400 px screen that is 2040
                // px, so each blob spreads across most of the screen.
                val r = maxOf(size.width, size.height) * 0.85f
                // The first blob is centred at 30 % of the width and 20 % of the height, solid
                // tint2 out to half the radius and transparent at the rim.
                drawRect(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0f to tint2,
                            0.5f to tint2.copy(alpha = 0.9f),
                            1f to tint2.copy(alpha = 0f)
                        ),
                        center = Offset(x = size.width * 0.3f, y = size.height * 0.2f),
                        radius = r,
                        tileMode = TileMode.Clamp
                    )
                )
                // The second blob is centred at 70 % of the width and 70 % of the height, starting
                // in tint1 and blending into tint2 before fading out.
                drawRect(
                    brush = Brush.radialGradient(
                        colorStops = *arrayOf(
                            0f to tint1,
                            0.55f to tint2.copy(alpha = 0.85f),
                            1f to tint2.copy(alpha = 0f)
                        ),
                        center = Offset(x = size.width * 0.7f, y = size.height * 0.7f),
                        radius = r,
                        tileMode = TileMode.Clamp
                    )
                )
            }
            // The blurred cover is drawn only at API 31 (Build.VERSION_CODES.S) and above; below
            // that only the gradient blobs show. The cover is scaled 1.4 times about its centre.
            if (blurOk) {
                Cover(
                    spec = ready,
                    modifier = Modifier
                        .fillMaxSize()
                        .blur(radius = 64.dp)
                        .graphicsLayer { scaleX = 1.4f; scaleY = 1.4f },
                    cornerRadius = ((0).dp)
                )
            }
        }
        // 底部渐隐到背景色
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Transparent for the top 40 %, then a ramp that reaches the background colour at 92
            // %, hiding the lower edge of the tinted layers behind the controls.
            drawRect(
                brush = Brush.verticalGradient(
                    colorStops = *arrayOf(
                        0f to Color.Transparent,
                        0.4f to Color.Transparent,
                        0.92f to palette.background,
                        1f to palette.background
                    )
                )
            )
        }
    }
}

// Lyric area: the empty and loading states, the auto-follow scrolling, and the line and word progress.
@SuppressLint("FrequentlyChangingValue")
@Composable
private fun LyricStage(
    modifier: Modifier,
    lines: List<LrcLine>,
    lyricView: Int,
    loading: Boolean,
    posSec: Float,
    playing: Boolean,
    onSeek: (Int) -> Unit,
    onImport: () -> Unit,
    onOnlineSearch: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    // With no lines the stage returns before any later remember call, so the list state, the
    // current line and the hold are created anew whenever lyrics appear.
    if (lines.isEmpty()) {
        // No lyrics yet: a spinner while matching, otherwise an empty state with search and import actions.
        Box(modifier, contentAlignment = Alignment.Center) {
            // While loading, the stage shows a spinner and matching text; otherwise the empty
            // state offers online search and import, separated by a thin divider.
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
                    content = {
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
    // Passed down as canBlur to the line items.
    val isApi31OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    // cur is the index of the line being sung, or -1 before the first line starts. lineFrac is the
    // time progress through that line and wordFrac the share of its characters already sung, both
    // in 0..1.
    val cur = remember { mutableIntStateOf(-1) }
    val wordFrac = remember { mutableFloatStateOf(0f) }
    val lineFrac = remember { mutableFloatStateOf(0f) }

    // When playing, a per-frame loop advances the position between updates of posSec
    // (a change of posSec, playing or lines relaunches it). Paused: settle on the reported
    // position and stop. The active line is decided first, then the fractions.
    fun lineAt(t: Float): Int {
        // Returns the last index whose start is at or before t; with lines in start order, that is
        // the current line. Example: starts of 0, 4.2 and 9 with t = 5 give 1, and t below the
        // first start gives -1. The whole list is scanned on each call.
        var i = -1
        for (idx in lines.indices) {
            if (lines[idx].start <= t) i = idx
        }
        return i
    }
    fun fracAt(t: Float) {
        // Works on cur, not on t, so callers must update cur before calling. With no current line,
        // both fractions are set to 0.
        val aIdx = cur.intValue
        val line = lines.getOrNull(aIdx) ?: run {
            wordFrac.floatValue = 0f
            lineFrac.floatValue = 0f
            return
        }
        // A line ends where the next one starts, or 5 s after its own start if it is the last
        // line. Example: start 10 s, next start 14 s and t = 12 s give lineFrac 0.5. The 0.3 s
        // floor keeps a zero or negative gap from dividing by zero.
        val lastAllowed = lines.getOrNull(aIdx + 1)?.start ?: (line.start + 5f)
        lineFrac.floatValue =
            ((t - line.start) / (lastAllowed - line.start).coerceAtLeast(0.3f)).coerceIn(0f, 1f)
        val ws = line.words
        // Without word timings or text, wordFrac is left at its previous value.
        if (ws.isNullOrEmpty() || line.text.isEmpty()) return
        val total = line.text.length
        // wordFrac is 1 after the last word ends and 0 before the first word starts; otherwise k
        // is the last word that has started.
        wordFrac.floatValue =
            if (t >= ws.last().end) 1f
            else if (t <= ws.first().t) 0f
            else {
                val k = (ws.indices.lastOrNull { ws[it].t <= t } ?: 0)
                val w = ws[k]
                // Progress within that word, with a 0.05 s floor on its duration, is turned into
                // characters. Example: a text of 10 chars with a word at charStart 4 and 3 chars,
                // halfway through that word, gives (4 + 1.5) / 10 = 0.55.
                val frac = ((t - w.t) / (w.end - w.t).coerceAtLeast(0.05f)).coerceIn(0f, 1f)
                ((w.charStart + frac * w.chars) / total).coerceIn(0f, 1f)
            }
    }
    // Restarts on every reported position, on play or pause and on new lines. The wall-clock
    // anchor is therefore reset each time posSec updates, and drift cannot build up beyond one
    // update interval.
    LaunchedEffect(posSec, playing, lines) {
        // Snap to the reported position first.
        val newIndex = lineAt(posSec)
        cur.intValue = newIndex
        fracAt(posSec)
        if (playing) {
            // Between position updates, advance the position from the wall clock on every frame.
            val anchorWall = System.nanoTime()
            while (true) {
                withFrameNanos { }
                // Example: posSec 30.0 and 250 ms since the anchor give t = 30.25 s.
                // withFrameNanos suspends until the next frame, so this runs once per frame until
                // the effect is cancelled.
                val t = posSec + (System.nanoTime() - anchorWall) / 1_000_000_000f
                val i = lineAt(t)
                // cur is written only when the line changes, and that write is what restarts the
                // auto-follow effect below.
                if (i != cur.intValue) cur.intValue = i
                fracAt(t)
            }
        }
    }

    // isScrollInProgress is also set by the programmatic animateScrollToItem, so a flag marks
    // auto-scrolls to tell them apart from user scrolls. holdIndex keeps the line that was
    // current when the user started scrolling.
    var autoScrolling by remember { mutableStateOf(false) }
    val holdIndex = remember { mutableIntStateOf(-1) }
    // True only for scrolls that the auto-follow did not start.
    val userInteracting = listState.isScrollInProgress && !autoScrolling
    LaunchedEffect(userInteracting) {
        // The first user scroll records the current line as the hold; later scrolls keep the
        // existing hold.
        if (userInteracting && holdIndex.intValue < 0) {
            holdIndex.intValue = cur.intValue
        }
        // Returning to rest does not clear the hold.
    }
    // Auto-follow: scroll to the current line whenever it changes.
    LaunchedEffect(cur.intValue) {
        val i = cur.intValue
        if (i < 0) return@LaunchedEffect
        if (holdIndex.intValue >= 0) {
            // While the held line is still current, leave the list where the user put it.
            if (i == holdIndex.intValue) return@LaunchedEffect
            // Playback moved past the held line: release the hold and follow again.
            holdIndex.intValue = -1
        }
        // autoScrolling brackets the suspending scroll so that userInteracting stays false while
        // it runs.
        autoScrolling = true
        // The target line goes to the start of the visible content, which sits below the list's
        // top padding of 0.4 of the stage height.
        listState.animateScrollToItem(i)
        autoScrolling = false
    }
    // Interrupted while the user scrolls or a hold is pending.
    val interrupted = userInteracting || holdIndex.intValue >= 0

    // BoxWithConstraints supplies the stage height that the list padding is computed from.
    BoxWithConstraints(modifier) {
        LyricStageContent(
            density,
            listState,
            lines,
            interrupted,
            densityScale,
            onSeek,
            lyricView,
            palette,
            cur,
            isApi31OrLater,
            holdIndex,
            wordFrac,
            lineFrac,
        )
    }
}

// Lyric list drawn inside the stage box; its top and bottom edges fade out through a DstIn gradient mask.
@Composable
private fun BoxWithConstraintsScope.LyricStageContent(
    density: Density,
    listState: LazyListState,
    lines: List<LrcLine>,
    interrupted: Boolean,
    densityScale: Float,
    onSeek: (Int) -> Unit,
    lyricView: Int,
    palette: MelvoPalette,
    currentLine: MutableIntState,
    canBlur: Boolean,
    holdIndex: MutableIntState,
    wordFrac: MutableFloatState,
    lineFrac: MutableFloatState,
) {
    // Maximum height in pixels, from which the top and bottom padding are derived.
    val listViewportHeight = constraints.maxHeight
    // Offscreen compositing makes the DstIn mask act only on the list's own pixels; without it,
    // the mask would also cut through the background drawn behind the list.
    val gradientModifier = Modifier
        .fillMaxSize()
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithCache {
            // The fade height is 72 dp as a share of the list height, capped at 0.44. Example: 180
            // px on a 600 px list gives 0.3. At the cap, 0.44 × 1.12 ≈ 0.49, so the top ramp stays
            // below the middle, the bottom ramp stays above it, and the stops keep their order.
            val fadeRatio = (72.dp.toPx() / size.height).coerceAtMost(0.44f)
            val gradient = Brush.verticalGradient(
                colorStops = *arrayOf(
                    0f to Color.White.copy(alpha = 0f),
                    fadeRatio * 0.30f to Color.White.copy(alpha = 0.12f),
                    fadeRatio * 0.65f to Color.White.copy(alpha = 0.58f),
                    fadeRatio to Color.White.copy(alpha = 0.90f),
                    fadeRatio * 1.12f to Color.White.copy(alpha = 1f),
                    1f - fadeRatio * 1.12f to Color.White.copy(alpha = 1f),
                    1f - fadeRatio to Color.White.copy(alpha = 0.90f),
                    1f - fadeRatio * 0.65f to Color.White.copy(alpha = 0.58f),
                    1f - fadeRatio * 0.30f to Color.White.copy(alpha = 0.12f),
                    1f to Color.White.copy(alpha = 0f),
                ),
            )
            // The content is drawn first, and DstIn then keeps it only where the mask is opaque,
            // so lines fade out toward both edges.
            onDrawWithContent {
                drawContent()
                drawRect(
                    brush = gradient,
                    blendMode = BlendMode.DstIn,
                )
            }
        }
    // Vertical padding of height / 2.5 lets the first and last lines scroll to the same resting
    // position as the others.
    val contentPadding = PaddingValues(
        horizontal = 24.dp,
        vertical = with(density) { (listViewportHeight / 2.5f).toDp() },
    )
    // The item lambda is rebuilt only when one of these keys changes. The current line, hold and
    // fraction states are passed as state objects, so their per-frame changes reach the rows
    // without rebuilding the list content.
    val listContent = remember<LazyListScope.() -> Unit>(
        lines,
        interrupted,
        densityScale,
        onSeek,
        lyricView,
        palette,
    ) {
        {
            // LyricLineItem returns a row function that is called at once with the item scope and
            // the row index.
            itemsIndexed(lines) { index, line ->
                LyricLineItem(
                    items = lines,
                    current = currentLine,
                    holding = interrupted,
                    densityV = densityScale,
                    onSeekTo = onSeek,
                    canBlur = canBlur,
                    holdIndex = holdIndex,
                    subMode = lyricView,
                    pal = palette,
                    wordFrac = wordFrac,
                    lineFrac = lineFrac,
                )(this, index)
            }
        }
    }
    LazyColumn(
        modifier = gradientModifier,
        state = listState,
        contentPadding = contentPadding,
        content = listContent,
    )
}

/**
 * 进度条：可拖动（拖到哪 seek 到哪）+ 按下跳转。
 * 拖拽时用本地状态即时跟手；松手后回到 player 的真实进度，由 spring 动画平滑接住。
 */
@Composable
private fun SeekBar(fraction: Float, color: Color, onSeek: (Float) -> Unit) {
    // Drawing and both gestures leave an inset of one knob radius at each end, so the knob centre
    // lines up with the finger.
    val palette = LocalMelvoPalette.current
    val trackH = 3.dp
    val knobR = 6.dp
    // Read the latest onSeek inside gesture lambdas without restarting pointerInput.
    val onSeekState = rememberUpdatedState(onSeek)
    // Seeded from the first fraction only; each drag start overwrites it.
    var dragFrac by remember { mutableStateOf(fraction) }
    var dragging by remember { mutableStateOf(false) }

    // While dragging: expose dragFrac with no animation (tween 0ms) so the knob follows the finger;
    // on release the real player `fraction` becomes the target and a critically damped spring settles it.
    val eased by animateFloatAsState(
        targetValue = if (dragging) dragFrac else fraction,
        animationSpec = if (dragging) tween(durationMillis = 0) else spring(
            dampingRatio = 1f,
            stiffness = 1400f,
        ),
        label = "seekFrac",
    )

    // The box is 44 dp tall as a touch target, while the drawn track is 3 dp. Both pointerInput
    // blocks are keyed on Unit, so they start once and read onSeek through the updated state.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            // Drag and press are handled by two separate pointerInput chains.
            .pointerInput(Unit) {
                // `size` here is the PointerInputScope's IntSize.
                val knobPx = knobR.toPx()
                // Maps x into 0..1 inside the knob insets. Example: a width of 300 px and a knob
                // of 15 px leave 270 px usable; x = 150 gives 0.5 and x = 5 clamps to 0. The 1 px
                // floor avoids dividing by zero on very narrow bars.
                fun fractionAt(x: Float): Float {
                    val usable = (size.width - knobPx * 2).coerceAtLeast(1f)
                    return ((x - knobPx) / usable).coerceIn(0f, 1f)
                }
                // The knob follows dragFrac during a drag, and release seeks to the last dragged
                // fraction. A cancelled drag seeks nowhere and lets the spring return the knob to
                // the player's fraction.
                detectHorizontalDragGestures(
                    onDragStart = { down ->
                        dragging = true
                        dragFrac = fractionAt(down.x)
                    },
                    onHorizontalDrag = { change, _ ->
                        change.consume()
                        dragFrac = fractionAt(change.position.x)
                    },
                    onDragEnd = {
                        dragging = false
                        onSeekState.value(dragFrac)
                    },
                    onDragCancel = { dragging = false },
                )
            }
            .pointerInput(Unit) {
                // Press gesture: seek to the pressed position.
                val knobPx = knobR.toPx()
                // A press seeks at once at its own position, including the press that begins a
                // drag; the drag then seeks again on release.
                detectTapGestures(onPress = { down ->
                    val usable = (size.width - knobPx * 2).coerceAtLeast(1f)
                    val f = ((down.x - knobPx) / usable).coerceIn(0f, 1f)
                    onSeekState.value(f)
                })
            }
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // eased is the animated fraction, so the drawing follows the finger during a drag and
            // springs back on release.
            drawSeekBarTrack(palette, color, knobR, trackH, eased, this)
        }
    }
}

// 非活动轨（分隔色）、活动轨与游标；两端各让出一个游标半径，与手势的换算一致。
private fun drawSeekBarTrack(palette: MelvoPalette, color: Color, knobR: Dp, trackH: Dp, fraction: Float, scope: DrawScope) {
    // Uses the same geometry as the gesture mapping. Example: a width of 300 px, a knob of 15 px
    // and a fraction of 0.5 put the knob at x = 150.
    with(scope) {
        val knobPx = knobR.toPx()
        val midY = size.height / 2f
        val usable = (size.width - knobPx * 2).coerceAtLeast(1f)
        val x = knobPx + usable * fraction.coerceIn(0f, 1f)
        // Draws the full inactive track in the divider colour, then the active part from the start
        // to the knob, then the knob itself at the knob radius.
        drawLine(palette.divider, Offset(knobPx, midY), Offset(knobPx + usable, midY), trackH.toPx(), StrokeCap.Round)
        drawLine(color, Offset(knobPx, midY), Offset(x, midY), trackH.toPx(), StrokeCap.Round)
        drawCircle(color, knobPx, Offset(x, midY))
    }
}

/**
 * 进度条：自绘非活动轨、活动轨与游标。
 */
@Composable
private fun SeekBar(
    progressMs: Long,
    durationMs: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Millisecond-based bar: the position comes from progressMs unless a gesture is in progress,
    // and only a completed drag reports a seek.
    val palette = LocalMelvoPalette.current
    val trackColor = palette.divider
    val fillColor = if (palette.isDark) Color.White.copy(alpha = 0.85f)
    else palette.secondary
    // 拖动中:进度由临时位驱动;松手才写出位置
    var drag by remember { mutableStateOf<Float?>(null) }
    // Example: 30 000 of 120 000 ms gives 0.25, and a zero duration gives 0.
    val progress = remember(progressMs, durationMs) {
        if (durationMs > 0L) (progressMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    }
    // Scales x across the whole width into milliseconds. Example: x = 100 on a 400 px bar with 200
    // 000 ms gives 50 000 ms, and a zero duration gives 0.
    fun msAt(x: Float, width: Float): Long =
        if (durationMs > 0L) (durationMs * (x / width).coerceIn(0f, 1f)).toLong() else 0L
    // Both gesture blocks are keyed on durationMs, so they restart with a new duration and msAt
    // uses the current value.
    Canvas(
        modifier
            .pointerInput(durationMs) {
                detectTapGestures { drag = msAt(it.x, size.width.toFloat()).toFloat() }
            }
            .pointerInput(durationMs) {
                // A finished drag seeks to the last dragged time and clears drag; a cancelled drag
                // only clears it.
                detectHorizontalDragGestures(
                    onDragStart = { drag = msAt(it.x, size.width.toFloat()).toFloat() },
                    onHorizontalDrag = { change, _ ->
                        drag = msAt(change.position.x, size.width.toFloat()).toFloat(); change.consume()
                    },
                    onDragEnd = { drag?.let { onSeek(it.toLong()) }; drag = null },
                    onDragCancel = { drag = null },
                )
            }
    ) {
        val midY = size.height / 2f
        // 20 dp is kept free at each end of the track.
        val inset = 20.dp.toPx()
        val stroke = 2.5.dp.toPx()
        val usable = (size.width - inset * 2).coerceAtLeast(1f)
        drawLine(
            color = trackColor,
            start = Offset(inset, midY),
            end = Offset(inset + usable, midY),
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        // While drag is set, it overrides the player's progress.
        val phase = drag?.let { (it / durationMs).coerceIn(0f, 1f) } ?: progress
        val activeW = usable * phase
        // The active line is skipped when it is shorter than half the stroke, because with round
        // caps even a zero-length line would draw as a dot.
        if (activeW > stroke / 2) {
            drawLine(
                color = fillColor,
                start = Offset(inset, midY),
                end = Offset(inset + activeW, midY),
                strokeWidth = stroke,
                cap = StrokeCap.Round
            )
        }
        drawCircle(
            color = palette.onSurface,
            radius = inset,
            center = Offset(inset + activeW, midY)
        )
    }
}

@Composable
private fun PlayBtn(playing: Boolean, onClick: () -> Unit) {
    val palette = LocalMelvoPalette.current
    // bg is the onSurface colour, crossfading when the palette changes. The glyph uses the
    // background colour on a dark palette and white on a light one.
    val bg by animateColorAsState(
        targetValue = palette.onSurface,
        animationSpec = tween(160),
        label = "playBg",
    )
    val glyphColor = if (palette.isDark) palette.background else Color.White
    // 按下时轻微缩小，无点击波纹。
    val interaction = remember { MutableInteractionSource() }
    // The shared interaction source feeds both the click and the pressed state, and indication =
    // null turns off the ripple.
    val pressed by interaction.collectIsPressedAsState()
    // Shrinks to 0.985 while pressed, using a critically damped spring so it settles without
    // overshoot.
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.985f else 1f,
        animationSpec = spring(dampingRatio = 1f, stiffness = 600f),
        label = "playScale",
    )
    Box(
        Modifier
            .size(Dim.playBtn)
            .graphicsLayer {
                scaleX = scale; scaleY = scale
            }
            .clip(CircleShape)
            .background(bg)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // PlayPauseMorph receives the playing flag and draws the matching glyph.
        PlayPauseMorph(playing, color = glyphColor, modifier = Modifier.size(26.dp))
    }
}

@Composable
private fun BottomAct(
    icon: ImageVector,
    label: String,
    active: Boolean,
    showLabel: Boolean = true,
    disabled: Boolean = false,
    bordered: Boolean = false,
    onClick: () -> Unit
) {
    val palette = LocalMelvoPalette.current
    // Colour priority is disabled first, then active, else secondary, crossfading over 160 ms.
    val col by animateColorAsState(
        targetValue = when {
            disabled -> palette.secondary.copy(alpha = 0.4f)
            active -> palette.onSurface
            else -> palette.secondary
        },
        animationSpec = tween(160), label = "bottomAct"
    )
    // The outline is applied only when bordered is set, inside the same rounded clip as the click
    // area.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .then(if (bordered) Modifier.border(1.5.dp, palette.onSurface, RoundedCornerShape(12.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = col)
        // The label is optional; with it hidden, only the icon shows.
        if (showLabel) Text(label, color = col, style = MvText.tiny)
    }
}

// Outlined button on the surface colour; an accented button takes a tinted label.
@Composable
private fun GhostButton(
    text: String,
    modifier: Modifier = Modifier,
    accented: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    val shape = RoundedCornerShape(12.dp)
    // accented picks one of two fixed label colours by palette darkness; otherwise the label uses
    // onSurface.
    val labelColor =
        if (accented) Color(if (palette.isDark) 0xFFC97A6D else 0xFFB3564B)
        else palette.onSurface
    // Fixed 44 dp height on the surface colour, with a 1 dp divider outline.
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .background(palette.surface)
            .border(1.dp, palette.divider, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = labelColor, style = MvText.button)
    }
}

fun getLyricRev(state: MutableState<Int>): Int {
    return state.value
}
fun setLyricRev(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getText(state: MutableState<String>): String {
    return state.value
}
private fun getFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getFirstNumber(state: MutableState<Int>): Int {
    return state.value
}
private fun setFirstNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getThirdFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getFourthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setFourthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getRect(state: MutableState<Rect?>): Rect? {
    return state.value
}
private fun getFifthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setFifthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getLrcPicking(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setLrcPicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSixthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setSixthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSeventhFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setSeventhFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSecondNumber(state: MutableState<Int>): Int {
    return state.value
}
fun setSecondNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getShowLrcSearch(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setShowLrcSearch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getOnlineQuery(state: MutableState<String>): String {
    return state.value
}
private fun getOnlineSearching(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setOnlineSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getOnlineCandidates(state: MutableState<List<LrcLibrary.Candidate>?>): List<LrcLibrary.Candidate>? {
    return state.value
}
private fun getOnlineError(state: MutableState<String?>): String? {
    return state.value
}
fun getOnlinePicking(state: MutableState<LrcLibrary.Candidate?>): LrcLibrary.Candidate? {
    return state.value
}
private fun getThirdNumber(state: MutableState<Int>): Int {
    return state.value
}
private fun setThirdNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getEighthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setEighthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Handles a picked document uri. A null uri or no playing song only clears the picking flag;
 * otherwise the import runs in scope for the song playing now. The unchecked casts assume an Int
 * counter and a String? message state, and a wrong type would surface only where the values are
 * used.
 */
private fun onLrcPicked(scope: CoroutineScope, playerState: State<PlayerState>, lrcPicking: MutableState<Boolean>, context: Context, targetState: MutableState<*>, statusState: MutableState<*>, uri: Uri?) {
    val songId = playerState.value.songId
    if (uri != null && songId != null) {
        scope.launch {
            @Suppress("UNCHECKED_CAST")
            LrcImportAction(context, songId, uri, targetState as MutableState<Int>, lrcPicking, statusState as MutableState<String?>)()
        }
    } else {
        setLrcPicking(lrcPicking, false)
    }
}
private fun openLrcSearch(song: Song?, onlineQuery: MutableState<String>, onlineCands: MutableState<List<LrcLibrary.Candidate>?>, onlineError: MutableState<String?>, showLrcSearch: MutableState<Boolean>) {
    // The query is "artist - title", or the title alone when the artist is blank or its lookup
    // throws. Example: artist "A" and title "B" give "A - B", and a null song gives an empty
    // query.
    onlineQuery.value = song?.let { s -> runCatching { MelvoStore.artistOf(s) }.getOrDefault("").let { a -> if (a.isBlank()) s.name else "${a} - ${s.name}" } } ?: ""
    // Old candidates and errors are cleared before the sheet flag is raised.
    onlineCands.value = null
    onlineError.value = null
    showLrcSearch.value = true
}
/**
 * Applies one online candidate as the playing song's lyrics. It is ignored when no song is
 * playing, while another candidate is being applied or while a search runs.
 */
fun pickCandidate(scope: CoroutineScope, playerState: State<PlayerState>, onlinePicking: MutableState<LrcLibrary.Candidate?>, onlineSearching: MutableState<Boolean>, context: Context, showLrcSearch: MutableState<Boolean>, playerLyricRev: MutableState<Int>, onlineError: MutableState<String?>, candidate: LrcLibrary.Candidate) {
    val id = playerState.value.songId
    if (id == null || onlinePicking.value != null || onlineSearching.value) return
    // The chosen candidate also serves as the busy marker that blocks other picks until the apply
    // ends.
    onlinePicking.value = candidate
    scope.launch {
        // The song id is taken before the coroutine starts, so the lyrics go to the song that was
        // playing at the tap even if playback moves on.
        val ok = withContext(Dispatchers.IO) {
            LrcLibrary.applyCandidate(context, id, candidate)
        }
        onlinePicking.value = null
        // Success closes the sheet and bumps the lyric revision so the new lyrics are read;
        // failure keeps the sheet open with a message.
        if (ok) {
            showLrcSearch.value = false
            playerLyricRev.value++
        } else onlineError.value = "导入失败，换一个试试"
    }
}
/**
 * Forwards the song's album id or artist name to a navigation callback under the "album" or
 * "artist" kind.
 */
private fun openAlbum(navigate: (String, String?) -> Unit, song: Song) {
    navigate("album", song.albumId)
}
private fun openArtist(navigate: (String, String?) -> Unit, song: Song) {
    navigate("artist", MelvoStore.artistOf(song))
}
private fun openAlbumAlt(navigate: (String, String?) -> Unit, song: Song) {
    navigate("album", song.albumId)
}
private fun openArtistAlt(navigate: (String, String?) -> Unit, song: Song) {
    navigate("artist", MelvoStore.artistOf(song))
}

// Content of the cover/lyric switch: side by side on wide windows, otherwise either the
// lyrics or the cover depending on the animated target state.
@Composable
private fun AnimatedContentScope.PlayerScreenAnimatedContent(
    info: MvWindowInfo,
    lines: List<LrcLine>,
    song: Song,
    album: Album,
    coverActive: Boolean,
    onCovers: (Rect) -> Unit,
    lyricsOpen: Boolean,
    coverExpanded: MutableState<Boolean>,
    app: State<AppData>,
    showLyrics: MutableState<Boolean>,
    player: State<PlayerState>,
    lyricSearchText: MutableState<String?>,
    showLrcSearch: MutableState<Boolean>,
    lrcQuery: MutableState<String>,
    lrcCandidates: MutableState<List<LrcLibrary.Candidate>?>,
    lrcError: MutableState<String?>,
    lrcSearching: MutableState<Boolean>,
    lyricOnly: Boolean
) {
    // Wide windows put the cover and the lyrics side by side in equal halves. Narrow ones show
    // only the lyrics when lyricOnly is set, and otherwise only the cover.
    if (info.wideContent) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopStart) {
                // Tapping the cover toggles coverExpanded, but only while neither the lyrics nor
                // lyric-only mode are active.
                val onCover = remember(lyricsOpen, lyricOnly, coverExpanded) {
                    {
                        if (!lyricsOpen && !lyricOnly) {
                            coverExpanded.value = !coverExpanded.value
                        }
                    }
                }
                CoverStage(Modifier.fillMaxSize(), album, coverActive, onCovers, onCover)
            }
            // The gap between the halves is 28 dp on padShell and 16 dp otherwise.
            Spacer(modifier = Modifier.width((if (info.padShell) 28 else 16).dp))
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopStart) {
                val lyricView = app.value.settings.lyricView
                val lyricsShown = showLyrics.value
                val posSec = player.value.posSec
                val playing = player.value.playing
                // Remembered once with no keys; it passes the line's Int position to
                // PlayerController.seek as a Float.
                val onSeek = remember<(Int) -> Unit> { { pos -> PlayerController.seek(pos.toFloat()) } }
                // Clears the search text and opens the search sheet.
                val onSearchCurrent = remember {
                    {
                        lyricSearchText.value = null
                        showLrcSearch.value = true
                    }
                }
                // Rebuilt per song, so it opens the top-level search for the song now shown.
                val onSearch = remember(song) {
                    { openLrcSearch(song, lrcQuery, lrcCandidates, lrcError, lrcSearching) }
                }
                LyricStage(
                    Modifier.fillMaxSize(),
                    lines,
                    lyricView,
                    lyricsShown,
                    posSec,
                    playing,
                    onSeek,
                    onSearchCurrent,
                    onSearch)
            }
        }
    } else if (lyricOnly) {
        // The same lyric stage as the right half of the wide layout, filling the whole area.
        val lyricView = app.value.settings.lyricView
        val lyricsShown = showLyrics.value
        val posSec = player.value.posSec
        val playing = player.value.playing
        val onSeek = remember<(Int) -> Unit> { { pos -> PlayerController.seek(pos.toFloat()) } }
        val onSearchCurrent = remember {
            {
                lyricSearchText.value = null
                showLrcSearch.value = true
            }
        }
        val onSearch = remember(song) {
            { openLrcSearch(song, lrcQuery, lrcCandidates, lrcError, lrcSearching) }
        }
        LyricStage(
            Modifier.fillMaxSize(),
            lines,
            lyricView,
            lyricsShown,
            posSec,
            playing,
            onSeek,
            onSearchCurrent,
            onSearch)
    } else {
        // On narrow layouts a cover tap only expands the cover; it does not collapse it.
        val onCover = remember(lyricsOpen, coverExpanded) {
            {
                if (!lyricsOpen) {
                    coverExpanded.value = true
                }
            }
        }
        CoverStage(Modifier.fillMaxSize(), album, coverActive, onCovers, onCover)
    }
}

private fun onAlbumClick(onTap: Function2<String?, String, Unit>, song: Song) {
    onTap("album", song.albumId)
}

private fun onArtistClick(onTap: Function2<String?, String, Unit>, song: Song) {
    onTap("artist", MelvoStore.artistOf(song))
}

private fun onAlbumTextClick(onTap: Function2<String?, String, Unit>, song: Song) {
    onTap("album", song.albumId)
}

/**
 * Toggles the like in the store and replays the like animation from 0 to 1; snapTo cancels any
 * animation still running.
 */
private fun onLikeClick(song: Song, scope: CoroutineScope, likeAnim: Animatable<Float, AnimationVector1D>) {
    MelvoStore.toggleLike(song.id)
    scope.launch {
        likeAnim.snapTo(0f)
        likeAnim.animateTo(1f)
    }
}

private fun onBottomActClick(active: Boolean, tab: MutableState<Int>) {
    // Tab index 0 is the lyric action, 1 the queue, anything else the tune panel.
    val act = when (tab.value) {
        0 -> "lyric"
        1 -> "queue"
        else -> "tune"
    }
    // Stores the opposite of active for the selected tab's action, so passing true hides it and
    // passing false shows it again.
    MelvoStore.setBottomAct(act, !active)
}

/**
 * With the lyrics open the tab switches to index 2; otherwise the given toggle runs.
 */
private fun onQueueClick(lyricsOpen: Boolean, onToggle: Function0<Unit>, onTap: MutableState<Int>) {
    if (lyricsOpen) {
        onTap.value = 2
    } else {
        onToggle.invoke()
    }
}

// Closes the lyrics menu, then runs the picked option: 0 and 1 are the given actions, 2 opens the online search.
private fun onLrcMenuAction(
    onFirstOption: () -> Unit,
    onSecondOption: () -> Unit,
    menuOpen: MutableState<Boolean>,
    song: Song,
    searchQuery: MutableState<String>,
    candidates: MutableState<List<LrcLibrary.Candidate>?>,
    searchStatus: MutableState<String?>,
    searchBusy: MutableState<Boolean>,
    index: Int,
) {
    // The menu closes before the option runs; indexes other than 0, 1 and 2 only close it.
    menuOpen.value = false
    when (index) {
        0 -> onFirstOption()
        1 -> onSecondOption()
        2 -> openLrcSearch(song, searchQuery, candidates, searchStatus, searchBusy)
    }
}

/**
 * Queue sheet body: a header with the play source, a list capped at 380 dp, and clear and close
 * buttons.
 */
@Composable
private fun ColumnScope.QueueSheetContent(
    palette: MelvoPalette,
    playerState: State<PlayerState>,
    queueSheetOpen: MutableState<Boolean>,
    lrcMenuOpen: MutableState<*>,
    lrcSheetOpen: MutableState<*>,
    confirmOpen: MutableState<Boolean>,
) {
    Text(
        text = "\u64ad\u653e\u961f\u5217 \u00b7 " + currentPlayerState(playerState).source,
        modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        color = palette.onSurface,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MvText.title,
    )
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
        // The rows show each queue entry's toString, in queue order.
        val queue = currentPlayerState(playerState).queue
        itemsIndexed(queue) { _, item ->
            Text(
                text = item.toString(),
                color = palette.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
    ) {
        // Clearing the queue closes the sheet and asks for confirmation first.
        GhostButton("\u6e05\u7a7a\u961f\u5217", Modifier.weight(1f), true) {
            // The sheet closes and the clear-confirmation flag is raised; nothing is cleared here.
            setSheetOpen(queueSheetOpen, false)
            confirmOpen.value = true
        }
        GhostButton("\u5173\u95ed", Modifier.weight(1f)) {
            setSheetOpen(queueSheetOpen, false)
        }
    }
}

@Composable
private fun ColumnScope.LrcImportDialogContent(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    importMessageState: MutableState<String?>,
    dialogOpen: MutableState<Boolean>,
) {
    // The dialog body appears only while a message is set. Confirming clears the message and opens
    // the picker filtered to text MIME types.
    MvDialogTitle("\u5bfc\u5165\u6b4c\u8bcd")
    importMessageState.value?.let { MvDialogBody(it) }
    MvDialogButtons(
        "\u9009\u62e9 .lrc \u6587\u4ef6",
        onConfirm = {
            importMessageState.value = null
            launcher.launch(arrayOf("text/*"))
        },
        onCancel = { dialogOpen.value = false },
    )
}

// Fullscreen cover stage sized to the available space.
@Composable
private fun CoverStage(
    modifier: Modifier,
    spec: CoverSpec,
    dimmed: Boolean = false,
    onBoundsChanged: (Rect) -> Unit = {},
    onClick: () -> Unit = {},
) {
    // s is the largest square that fits with 24 dp beside each side and 8 dp above and below.
    // Example: 400 × 600 dp gives min(352, 584) = 352 dp.
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        val s = minOf(maxWidth - 48.dp, maxHeight - 16.dp)
        // dimmed makes the cover invisible through alpha 0, but it keeps its place, keeps
        // reporting its bounds and stays clickable.
        Box(
            Modifier
                .size(s)
                .clickable(onClick = onClick)
                .graphicsLayer { alpha = if (dimmed) 0f else 1f }
                .onGloballyPositioned { onBoundsChanged(it.boundsInWindow()) }
        ) {
            Cover(spec, Modifier.fillMaxSize(), 18.dp)
        }
    }
}

@Composable
private fun MeshBg(spec: CoverSpec, variant: Int = 0) {
    // Mesh background: its colours come from the cover accent and are recomputed only when the
    // accent changes, and variant selects the motion.
    val pal = LocalMelvoPalette.current
    val accent = rememberCoverAccent(spec)
    val colors = remember(accent) { meshColorsFor(accent) }
    Box(Modifier.fillMaxSize()) {
        MeshGradientBackdrop(
            colors = colors,
            modifier = Modifier.fillMaxSize(),
            motion = variant
        )
        // fade to palette.background toward the bottom
        Canvas(Modifier.fillMaxSize()) {
            // Transparent down to 34 % of the height, then a ramp to the background colour by 86
            // %.
            drawRect(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.34f to Color.Transparent,
                    0.86f to pal.background,
                    1f to pal.background,
                )
            )
        }
    }
}
