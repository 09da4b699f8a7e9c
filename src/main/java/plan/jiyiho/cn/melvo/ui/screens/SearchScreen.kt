/*
 * Shows a full-screen search over the app's library and a phone-style tab bar for songs, albums,
 * artists and playlists. When the caller passes an anchor rectangle, the search pill grows from
 * that rectangle to its measured width; without one it starts fully open. The trimmed query and
 * the active tab drive searchResults, which fills a LazyColumn and replays a staggered fade-in on
 * each change. Back presses and the back icon both go through startExit, which saves the query to
 * the recent list, fades the sheet, collapses the pill back to the anchor and only then calls
 * onBack.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import kotlin.math.roundToInt
import java.util.Locale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.components.SongRow
import plan.jiyiho.cn.melvo.ui.components.Cover
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import plan.jiyiho.cn.melvo.data.AppData
import plan.jiyiho.cn.melvo.ui.adaptive.MvWindowInfo
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import androidx.compose.foundation.layout.aspectRatio
import plan.jiyiho.cn.melvo.data.CoverSpec
import androidx.compose.foundation.lazy.LazyItemScope

/**
 * Entry point of the screen. onPlaySongs receives the ids of every matched song, the index of the
 * tapped one and a fixed source label. anchorRect is the rectangle the pill grows from, and it is
 * subtracted from the pill's own window bounds.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onPlaySongs: (List<String>, Int, String) -> Unit,
    anchorRect: Rect? = null
) {
    val p = LocalMelvoPalette.current
    val win = rememberMvWindow()
    val store by MelvoStore.state.collectAsState()
    val player by PlayerController.state.collectAsState()
    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()

    // The query is held as a MutableState object, not only as a delegated var, because startExit
    // reads it outside composition.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var tabIndex by remember { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Entry: grow from start-search anchor
    val open = remember { Animatable(if (anchorRect != null) 0f else 1f) }
    // Exit progress: stays 0 while the screen is open and animates to 1 in startExit. The screen's
    // alpha values use 1 minus this value, so the sheet fades out as it rises.
    val dim = remember { Animatable(0f) }
    // Snapped to 0 and animated back to 1 on every query or tab change. Result rows turn this
    // value into their own delayed alpha.
    val resultsReveal = remember { Animatable(1f) } // 0 during switch, 1 settled
    // Measured frame of the search bar in window coordinates.
    var barFrame by remember { mutableStateOf<Rect?>(null) }
    // Kept as a state object so startExit can set it and BackHandler stops catching back presses
    // once the exit has begun.
    val exitingState = remember { mutableStateOf(false) }
    val exiting by exitingState
    // Measured width of the tab row, used to place the tab slider.
    var tabsWidth by remember { mutableStateOf(0f) }

    // Keyed on Unit, so it runs once per entry into composition.
    LaunchedEffect(Unit) {
        if (anchorRect != null) {
            // Wait for the bar to be measured before morphing from the anchor.
            snapshotFlow { barFrame }.first { it != null }
            // The morph starts only after barFrame exists. Without the wait the first frames would
            // compute the pill's edges against a null frame and jump.
            open.animateTo(1f, tween(280, easing = MvMotion.enter))
        }
        // Focus and keyboard follow the morph, so with an anchor the keyboard appears only after
        // the 280 ms expansion ends.
        focusRequester.requestFocus()
        keyboard?.show()
    }

    // Disabled while exiting, so a second back press goes to the system instead of restarting the
    // exit.
    BackHandler(!exiting) {
        startExit(coroutineScope, exitingState, queryState, keyboard, anchorRect, open, onBack, dim)
    }

    // Whitespace-only input counts as empty: the placeholder and the idle view stay up, and no
    // search runs.
    val queryText = query.trim()

    // Replay the results reveal whenever the query or active tab changes.
    LaunchedEffect(queryText, tabIndex) {
        // Restarting the effect cancels an unfinished reveal, and snapTo makes the new results
        // start hidden.
        resultsReveal.snapTo(0f)
        resultsReveal.animateTo(1f, tween(260, easing = MvMotion.enter))
    }
    // Open progress from 0 (anchor shape) to 1 (full bar). During exit it goes back toward 0.
    val t = open.value
    // Inverse of the exit fade: 1 while open and 0 when fully gone.
    val dimA = 1f - dim.value

    // Morph the bar from the anchor's horizontal span to the full measured bar width.
    val fr = barFrame
    // Edges are measured relative to the pill's resting left edge. Example: anchor spanning 112 to
    // 312 px and frame.left at 12 px gives anchorLeft 100 and anchorRight 300.
    val anchorLeft = if (anchorRect != null && fr != null) anchorRect.left - fr.left else 0f
    // Without an anchor the bar starts at its full width.
    val anchorRight = when {
        // If the frame is 360 px wide, fullRight is 360. At t = 0.5 the pill spans 50 to 330 px,
        // and at t = 1 it spans 0 to 360 px.
        anchorRect != null && fr != null -> anchorRect.right - fr.left
        fr != null -> fr.width
        else -> 0f
    }
    val fullRight = fr?.width ?: 0f
    // Linear interpolation from the anchor edge to 0 as t goes from 0 to 1.
    val barLeft = anchorLeft + (0f - anchorLeft) * t
    val barRight = anchorRight + (fullRight - anchorRight) * t
    // Stays 0 until t reaches 0.35, then rises to 1 at t = 1. For example, t = 0.675 gives 0.5. It
    // is also multiplied by the exit fade, so the tabs, divider and idle view vanish on exit.
    val barBgAlpha = ((t - 0.35f) / 0.65f).coerceIn(0f, 1f) * dimA
    // The back button and the field fade in late in the expansion and depend on `t` only.
    val backAlpha = ((t - 0.55f) / 0.45f).coerceIn(0f, 1f)
    // The field appears last: invisible below t = 0.6 and half visible at t = 0.8.
    val fieldAlpha = ((t - 0.6f) / 0.4f).coerceIn(0f, 1f)

    // imePadding shrinks the content above the on-screen keyboard, so the results list stays
    // visible while typing.
    Box(Modifier.fillMaxSize().imePadding()) {
        // Full-screen backdrop. Among the layer values only alpha varies, so the background fades
        // out with the exit progress.
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer {
                    translationX = 0f
                    alpha = dimA
                    scaleX = 1f
                    scaleY = 1f
                }
                .background(p.background)
        )
        Column(Modifier.fillMaxSize()) {
            // Search bar; the pill inside is offset and sized by the morph.
            Box(
                Modifier.fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 12.dp)
                    .padding(top = 6.dp, bottom = 6.dp)
                    .height(44.dp)
                    .onGloballyPositioned { barFrame = it.boundsInWindow() }
            ) {
                // The pill's width has a floor of 44 pixels. This keeps it from collapsing to
                // nothing when the anchor is narrow or the frame is not yet known.
                Row(
                    Modifier
                        .offset { IntOffset(barLeft.roundToInt(), 0) }
                        .width(with(density) { (barRight - barLeft).coerceAtLeast(44f).toDp() })
                        .height(44.dp)
                        .clip(CircleShape)
                        .background(p.surface)
                        .border(1.dp, p.divider.copy(alpha = t), CircleShape),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Outlined.KeyboardArrowLeft, null, tint = p.onSurface,
                            modifier = Modifier.size(26.dp).alpha(backAlpha).clip(CircleShape)
                                .clickable(enabled = backAlpha > 0.5f) {
                                    // The icon is clickable only once backAlpha passes 0.5, which
                                    // is when t is above 0.775. A barely visible icon therefore
                                    // can't start the exit.
                                    startExit(coroutineScope, exitingState, queryState, keyboard, anchorRect, open, onBack, dim)
                                }
                        )
                    }
                    Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Search, null, tint = p.onSurface, modifier = Modifier.size(19.dp))
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits under the text field in the same Box and is shown
                        // only while the trimmed query is empty.
                        if (queryText.isEmpty()) {
                            Text(
                                "搜索歌曲、专辑、歌手、歌单",
                                color = p.secondary, style = MvText.item, maxLines = 1,
                                modifier = Modifier.alpha(fieldAlpha)
                            )
                        }
                        // The field edits the raw query. Trimming happens only when the query is
                        // read for search and for saving.
                        BasicTextField(
                            value = query, onValueChange = { query = it },
                            textStyle = LocalTextStyle.current.merge(MvText.item).merge(TextStyle(color = p.onSurface)),
                            cursorBrush = SolidColor(p.accent), singleLine = true,
                            modifier = Modifier.fillMaxWidth().alpha(fieldAlpha).focusRequester(focusRequester)
                        )
                    }
                    // Tests the raw query, so the clear button also shows when the input is only
                    // spaces, although the placeholder is then visible too.
                    if (query.isNotEmpty()) {
                        Box(
                            Modifier.padding(end = 10.dp).size(24.dp).clip(CircleShape).background(p.divider)
                                .clickable { query = "" },
                            contentAlignment = Alignment.Center
                        ) { Icon(Icons.Outlined.Close, null, tint = p.secondary, modifier = Modifier.size(12.dp)) }
                    }
                }
            }
            // The tab row fades in with barBgAlpha and slides up by 8 dp while it is not fully
            // opaque. Its measured width feeds the slider position.
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = barBgAlpha
                        translationY = (1f - barBgAlpha) * with(density) { 8.dp.toPx() }
                    }
                    .onSizeChanged { tabsWidth = it.width.toFloat() }
            ) {
                val tabs = listOf("歌曲", "专辑", "歌手", "歌单")
                Row(Modifier.fillMaxWidth().padding(horizontal = Dim.margin)) {
                    tabs.forEachIndexed { i, label ->
                        val active = tabIndex == i
                        Box(
                            Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                                .clickable { tabIndex = i }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                label,
                                color = if (active) p.onSurface else p.secondary,
                                style = if (active) MvText.itemActive else MvText.item
                            )
                        }
                    }
                }
                // Slider under the active tab, centred on its quarter of the padded row.
                val marginPx = with(density) { Dim.margin.toPx() }
                // Each tab gets a quarter of the row width left after both margins. The slider is
                // centred by subtracting half its 22 dp width. Example: width 400 px, margin 16
                // px, tab 1 gives 16 + 1.5 × 92 = 154 px, minus 11 dp in px.
                val sliderTarget = marginPx + (tabIndex + 0.5f) * (tabsWidth - 2f * marginPx) / 4f -
                    with(density) { 11.dp.toPx() }
                // Changing the tab animates the slider over 280 ms instead of jumping. A change in
                // measured width also animates it.
                val sliderX by animateFloatAsState(
                    sliderTarget, tween(280, easing = MvMotion.enter), label = "tabSlider"
                )
                // Aligned to the bottom start of the tab box, so the horizontal offset alone
                // places it under the active tab.
                Box(
                    Modifier.align(Alignment.BottomStart)
                        .offset { IntOffset(sliderX.roundToInt(), 0) }
                        .width(22.dp).height(2.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(p.accent)
                )
            }
            // The divider follows the same fade as the tabs, so it isn't visible while the pill is
            // still morphing.
            HorizontalDivider(Modifier.graphicsLayer { alpha = barBgAlpha }, color = p.divider)
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // Idle view when the trimmed query is empty: a hint line and, if any exist, the
                // saved recent queries as tappable chips.
                if (queryText.isEmpty()) {
                    Column(
                        Modifier.fillMaxSize().graphicsLayer { alpha = barBgAlpha },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(Modifier.height(56.dp))
                        Text("想听什么，搜搜看", color = p.secondary, style = MvText.item)
                        // Re-read only when the raw query switches between empty and non-empty,
                        // for example after the clear button. Typing spaces keeps the cached list.
                        val recent = remember(query.isEmpty()) { MelvoStore.recentQueries() }
                        if (recent.isNotEmpty()) {
                            Spacer(Modifier.height(22.dp))
                            Text("最近搜索", color = p.secondary, style = MvText.caption)
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Tapping a chip replaces the whole query, which triggers the
                                // search and the reveal replay.
                                recent.forEach { q ->
                                    Text(
                                        q,
                                        Modifier.widthIn(max = 110.dp)
                                            .clip(RoundedCornerShape(999.dp))
                                            .border(1.dp, p.divider, RoundedCornerShape(999.dp))
                                            .background(p.surface)
                                            .clickable { query = q }
                                            .padding(horizontal = 13.dp, vertical = 7.dp),
                                        color = p.onSurface,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1,
                                        style = MvText.caption
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // Lowercased with the root locale. The matching code lowercases the library
                    // text before calling contains with this value.
                    val queryLower = queryText.lowercase(Locale.ROOT)
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = Dim.gapSm, bottom = 24.dp)
                    ) {
                        // The LazyListScope is passed in explicitly, so searchResults adds its
                        // items to this list from outside a receiver.
                        searchResults(
                            p, win, tabIndex, store, queryLower, resultsReveal, queryText,
                            onPlaySongs, player, density, this
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the text with the first case-insensitive match of query in bold or another hit style. The
 * query must already be lowercase, because only the text is lowercased before indexOf.
 */
internal fun hlText(text: String, query: String, hitStyle: SpanStyle): AnnotatedString =
    buildAnnotatedString {
        // An empty query has nothing to highlight, so the text is returned plain.
        if (query.isEmpty()) { append(text); return@buildAnnotatedString }
        // Only the first occurrence is styled. Example: text "Blue Sky" with query "sky" finds
        // index 5, giving "Blue " plain and "Sky" styled.
        val i = text.lowercase().indexOf(query)
        if (i < 0) { append(text); return@buildAnnotatedString }
        // The three substrings use the index from the lowercased copy against the original text,
        // so the styled span lines up only when lowercasing keeps the length.
        append(text.substring(0, i))
        withStyle(hitStyle) { append(text.substring(i, i + query.length)) }
        append(text.substring(i + query.length))
    }

/** 搜索结果行 —— 入场时淡入并上移。 */
@Composable
private fun SearchSongRow(
    s: Song, alb: Album, artistName: String, query: String, hitLabel: String,
    hitStyle: SpanStyle, entryAlpha: Float, isCurrent: Boolean, isPlaying: Boolean,
    onClick: () -> Unit,
) {
    // The row's alpha and upward offset come from entryAlpha, so the caller controls when each row
    // appears.
    val p = LocalMelvoPalette.current
    val density = LocalDensity.current
    // The rise distance is converted to pixels once per composition and read inside the layer
    // block.
    val rise = with(density) { 8.dp.toPx() }
    Row(
        Modifier.fillMaxWidth().height(Dim.rowH)
            .graphicsLayer {
                alpha = entryAlpha
                translationY = (1f - entryAlpha) * rise   // 淡入并自下上移 8dp
            }
            .padding(horizontal = Dim.margin)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // 专辑封面,圆角 10dp
        Cover(alb, Modifier.size(Dim.thumb), cornerRadius = 10.dp)
        Spacer(Modifier.width(Dim.gapSm))
        // 当前曲目用 onSurface,其余 88% 不透明度;查询命中部分高亮
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title and the secondary line are both highlighted with the same query, so a
            // match on the artist or album also shows in bold.
            Text(
                hlText(s.name, query, hitStyle),
                style = MvText.item,
                color = if (isCurrent) p.onSurface else p.onSurface.copy(alpha = 0.88f),
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            )
            Text(
                hlText("$artistName · ${alb.name}", query, hitStyle),
                style = MvText.meta, color = p.secondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            )
        }
        // Shows which field produced the match, as chosen in searchResults.
        Text("${hitLabel}命中", style = MvText.caption, color = p.secondary)
    }
}

// Runs the exit sequence once: saves the query, fades the sheet, collapses to the anchor and closes.
private fun startExit(
    scope: CoroutineScope,
    exiting: MutableState<Boolean>,
    queryState: MutableState<String>,
    kbd: androidx.compose.ui.platform.SoftwareKeyboardController?,
    anchorRect: Rect?,
    prog: Animatable<Float, AnimationVector1D>,
    onBack: () -> Unit,
    sheetOut: Animatable<Float, AnimationVector1D>,
) {
    // Guard so repeated calls, such as from the back icon and a back press together, run the
    // sequence only once.
    if (readFlag(exiting)) return
    writeFlag(exiting, true)
    // Queries shorter than two characters after trimming are not saved to the recent list.
    val committed = readQuery(queryState).trim()
    if (committed.length >= 2) MelvoStore.pushRecentQuery(readQuery(queryState))
    // Runs in the screen's composition scope, so the animations stop if the screen leaves
    // composition first.
    scope.launch {
        kbd?.hide()
        // The sheet fade runs as its own child job, at the same time as the collapse below.
        val fade = launch { sheetOut.animateTo(1f) }
        // Without an anchor there is nothing to shrink back to, so only the fade runs.
        if (anchorRect != null) {
            // The 120 ms delay lets the fade get ahead before the pill starts collapsing with the
            // exit easing.
            delay(120L)
            prog.animateTo(0f, tween(280, easing = MvMotion.exit))
        }
        // The collapse above is awaited in sequence. onBack therefore runs after both the fade and
        // any collapse have finished.
        fade.join()
        onBack()
    }
}

private fun graphicsAlpha(
    openProgress: Float,
    sheetOut: Float,
    g: GraphicsLayerScope,
) {
    g.alpha = openProgress * (sheetOut * 0.55f + 0.45f)
}

private fun writeCountAction(
    next: Int,
    catAnim: MutableState<Int>,
) {
    writeCount(catAnim, next)
}

private fun writeQueryAction(
    raw: String,
    queryState: MutableState<String>,
) {
    writeQuery(queryState, raw)
}

private fun readCount(catAnim: MutableState<Int>): Int = catAnim.value

private fun writeCount(catAnim: MutableState<Int>, value: Int) {
    catAnim.value = value
}

private fun readQuery(queryState: MutableState<String>): String = queryState.value

private fun writeQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}

private fun readRect(sourceRect: MutableState<Rect?>): Rect? = sourceRect.value

private fun readFlag(exiting: MutableState<Boolean>): Boolean = exiting.value

private fun writeFlag(exiting: MutableState<Boolean>, value: Boolean) {
    exiting.value = value
}

private fun readProgress(openProgress: MutableState<Float>): Float = openProgress.value

private fun writeProgress(openProgress: MutableState<Float>, value: Float) {
    openProgress.value = value
}

private fun searchResults(
    palette: MelvoPalette, info: MvWindowInfo, tab: Int,
    data: AppData, ql: String, stagger: Animatable<Float, AnimationVector1D>,
    query: String, onPlay: (List<String>, Int, String) -> Unit,
    player: PlayerState, d: Density, lb: LazyListScope,
) {
    // Shared bold style for highlighted matches across all tabs.
    val hit = SpanStyle(color = palette.onSurface, fontWeight = FontWeight.Bold)
    when (tab) {
        0 -> {
            // 命中字段依次为：歌名、歌手、专辑；都不命中则不列出
            val songs = data.songs.mapNotNull { sg ->
                val tag = when {
                    // Fields are checked in order: song name, then artist, then album. The first
                    // match gives the tag, so a song matching both name and artist is labelled by
                    // name.
                    sg.name.lowercase().contains(ql) -> "歌名"
                    MelvoStore.artistOf(sg).lowercase().contains(ql) -> "歌手"
                    MelvoStore.albumOf(sg).name.lowercase().contains(ql) -> "专辑"
                    else -> null
                }
                // Songs with no matching field are dropped. The album is looked up once and
                // carried in the triple for the row's cover and text.
                tag?.let { Triple(sg, it, MelvoStore.albumOf(sg)) }
            }
            // With no matches, a single empty-state item is added instead of any rows.
            if (songs.isEmpty()) {
                lb.item(content = ComposableSingletonsSearchScreen.noSongs)
            } else {
                // The id list keeps result order, so the index of a tapped row also indexes into
                // the list passed to onPlay.
                val ids = songs.map { it.first.id }
                // Each item builds a SearchResultSongItem holding the whole result list and calls
                // it with the item's index.
                lb.items(songs.size) { i -> SearchResultSongItem(songs, ql, hit, stagger, query, onPlay, ids, player)(this, i) }
            }
        }
        1 -> {
            // Albums match on their name or their artist. Only the name is highlighted in the
            // card.
            val albums = data.albums.filter {
                it.name.lowercase().contains(ql) || it.artist.lowercase().contains(ql)
            }
            if (albums.isEmpty()) {
                lb.item(content = ComposableSingletonsSearchScreen.noAlbums)
            } else {
                // Column count comes from the window info. Each chunk becomes one lazy item laid
                // out as a row.
                val cols = info.gridColumns
                // Grid rows reveal one after another. Row n starts at progress 0.05 + 0.08 × n and
                // is fully shown 0.4 later, so row 0 is done at 0.45 and row 2 at 0.61.
                albums.chunked(cols).forEachIndexed { rowIndex, row ->
                    lb.item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = Dim.margin)
                                .graphicsLayer {
                                    val t = stagger.value
                                    alpha = ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)
                                    translationY = (1f - ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)) * with(d) { 8.dp.toPx() }
                                },
                            horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { a ->
                                GridCard(
                                    spec = a, title = hlText(a.name, ql, hit),
                                    meta = "${a.artist} · ${a.year}",
                                    modifier = Modifier.weight(1f),
                                    onClick = {},
                                )
                            }
                            // A lone card in a row gets a weighted spacer beside it, so it doesn't
                            // stretch across the whole row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        2 -> {
            // Artists come from the store's artist list, not from the data passed in, and match on
            // name only.
            val artists = MelvoStore.artists.filter { it.name.lowercase().contains(ql) }
            if (artists.isEmpty()) {
                lb.item(content = ComposableSingletonsSearchScreen.noArtists)
            } else {
                // All artist rows share one delay with no per-row offset, so they fade in
                // together, fully visible at progress 0.45.
                lb.itemsIndexed(artists) { _, a ->
                    SongRow(
                        a.name, "${a.songIds.size} 首", a,
                        modifier = Modifier.graphicsLayer { val t = stagger.value; alpha = ((t - 0.05f) / 0.4f).coerceIn(0f, 1f) },
                        onClick = {},
                    )
                }
            }
        }
        else -> {
            // Playlists match on name only. They reuse the same chunked grid and row-stagger
            // formula as the albums tab.
            val lists = data.playlists.filter { it.name.lowercase().contains(ql) }
            if (lists.isEmpty()) {
                lb.item(content = ComposableSingletonsSearchScreen.noPlaylists)
            } else {
                val cols = info.gridColumns
                // Same timing as the album grid: row n becomes visible from progress 0.05 + 0.08 ×
                // n.
                lists.chunked(cols).forEachIndexed { rowIndex, row ->
                    lb.item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = Dim.margin)
                                .graphicsLayer {
                                    val t = stagger.value
                                    alpha = ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)
                                    translationY = (1f - ((t - 0.05f - rowIndex * 0.08f) / 0.4f).coerceIn(0f, 1f)) * with(d) { 8.dp.toPx() }
                                },
                            horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { p ->
                                GridCard(
                                    spec = p, title = hlText(p.name, ql, hit),
                                    meta = "${p.songIds.size} 首",
                                    modifier = Modifier.weight(1f),
                                    onClick = {},
                                )
                            }
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

// Square cover with a one-line title and a one-line meta text below it.
@Composable
private fun GridCard(
    spec: CoverSpec,
    title: AnnotatedString,
    meta: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The whole column is one click target: cover, title and meta line together.
    val p = LocalMelvoPalette.current
    Column(modifier = modifier.clickable(onClick = onClick)) {
        Cover(
            spec,
            Modifier.fillMaxWidth().aspectRatio(1f),
            Dim.coverRadius,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = title,
            style = MvText.item,
            color = p.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = meta,
            style = MvText.meta,
            color = p.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A per-row renderer for the songs tab. One instance is built for each lazy item, and calling it
 * with an index reads that entry's song, match tag and album, computes its staggered alpha, and
 * wires the tap to save the query and start playback of all results.
 */
@Suppress("FunctionName")
private class SearchResultSongItem(
    private val items: List<Triple<Song, String, Album>>,
    private val ql: String,
    private val hitStyle: SpanStyle,
    private val listProg: Animatable<Float, AnimationVector1D>,
    private val q: String,
    private val onPlaySongs: (List<String>, Int, String) -> Unit,
    private val ids: List<String>,
    private val ps: PlayerState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The triple is the song, the field that matched, and its album, in the order
        // searchResults builds them.
        val (song, s, album) = items[i]
        val s1 = MelvoStore.artistOf(song)
        val s2 = ql
        val style = hitStyle
        // Each song row is delayed by 0.055 more progress than the one before. Row 0 fades from
        // 0.05 to 0.45, and row 2 fades from 0.16 to 0.56.
        val coerceIn = (
            (listProg.value - 0.05f - i * 0.055f) / 0.4f
        ).coerceIn(0f, 1f)
        // A row is marked current when the player's song id equals this song's id, whether or not
        // it is playing.
        val areEqual = ps.songId == song.id
        val playing = ps.playing
        // Tapping a row saves the trimmed query as recent, with no minimum length, then plays the
        // full result list from this index.
        val onClick = onClick@{
            MelvoStore.pushRecentQuery(q)
            onPlaySongs(ids, i, "搜索")
        }
        SearchSongRow(song, album, s1, s2, s, style, coerceIn, areEqual, playing, onClick)
    }
}
