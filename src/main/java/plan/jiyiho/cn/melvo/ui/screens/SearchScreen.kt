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
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import kotlin.math.roundToInt
import java.util.Locale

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

    val queryState = remember { mutableStateOf("") }
    var query by queryState
    var tabIndex by remember { mutableStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Entry: grow from start-search anchor
    val open = remember { Animatable(if (anchorRect != null) 0f else 1f) }
    val dim = remember { Animatable(0f) }
    val resultsReveal = remember { Animatable(1f) } // 0 during switch, 1 settled
    // Measured frame of the search bar in window coordinates.
    var barFrame by remember { mutableStateOf<Rect?>(null) }
    val exitingState = remember { mutableStateOf(false) }
    val exiting by exitingState
    // Measured width of the tab row, used to place the tab slider.
    var tabsWidth by remember { mutableStateOf(0f) }

    // Runs once on entry. A later change to anchorRect does not restart it. Without an anchor,
    // open already starts at 1, so only the focus and keyboard steps run.
    LaunchedEffect(Unit) {
        if (anchorRect != null) {
            // Wait for the bar to be measured before morphing from the anchor.
            snapshotFlow { barFrame }.first { it != null }
            // The morph needs barFrame, so it waits for the first measurement. Otherwise the start
            // width would be computed from 0.
            open.animateTo(1f, tween(280, easing = MvMotion.enter))
        }
        // This works even before the field is visible, because the text field is always composed
        // (only faded), so the requester is already attached.
        focusRequester.requestFocus()
        keyboard?.show()
    }

    // Disabled once exiting, so further back presses during the exit animation do not start the
    // exit again.
    BackHandler(!exiting) {
        startExit(coroutineScope, exitingState, queryState, keyboard, anchorRect, open, onBack, dim)
    }

    // Trimmed, so a whitespace-only query still shows the empty state. Typing trailing spaces also
    // does not replay the reveal.
    val queryText = query.trim()

    // Replay the results reveal whenever the query or active tab changes.
    LaunchedEffect(queryText, tabIndex) {
        // Restarting this effect cancels any reveal in progress, and the list jumps back to 0
        // before fading in again.
        resultsReveal.snapTo(0f)
        resultsReveal.animateTo(1f, tween(260, easing = MvMotion.enter))
    }
    val t = open.value
    // dim starts at 0, so everything is fully opaque. As dim rises, the backdrop and the bar
    // chrome fade together.
    val dimA = 1f - dim.value

    // Morph the bar from the anchor's horizontal span to the full measured bar width.
    val fr = barFrame
    // These are window pixels relative to the bar's left edge. For example, anchor left 100 with
    // bar left 12 gives 88. At t = 0.5 the pill then starts at 44.
    val anchorLeft = if (anchorRect != null && fr != null) anchorRect.left - fr.left else 0f
    // Without an anchor the bar starts at its full width.
    val anchorRight = when {
        anchorRect != null && fr != null -> anchorRect.right - fr.left
        fr != null -> fr.width
        else -> 0f
    }
    val fullRight = fr?.width ?: 0f
    // Linear interpolation from the anchor span (t = 0) to the full bar (t = 1).
    val barLeft = anchorLeft + (0f - anchorLeft) * t
    val barRight = anchorRight + (fullRight - anchorRight) * t
    // Stays 0 until t = 0.35 and reaches 1 at t = 1. For example, t = 0.675 gives 0.5, then scaled
    // by dimA.
    val barBgAlpha = ((t - 0.35f) / 0.65f).coerceIn(0f, 1f) * dimA
    // The back button and the field fade in late in the expansion and depend on `t` only.
    val backAlpha = ((t - 0.55f) / 0.45f).coerceIn(0f, 1f)
    val fieldAlpha = ((t - 0.6f) / 0.4f).coerceIn(0f, 1f)

    // imePadding keeps the results list above the soft keyboard.
    Box(Modifier.fillMaxSize().imePadding()) {
        // Backdrop layer. Only its alpha varies; the translation and scale are identity values.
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
                // Offset and width are in pixels, matching barFrame. The bar box is measured after
                // the insets and padding, so offset 0 is the inner area's left edge.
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
                                    startExit(coroutineScope, exitingState, queryState, keyboard, anchorRect, open, onBack, dim)
                                }
                        )
                    }
                    Box(Modifier.width(40.dp), contentAlignment = Alignment.Center) {
                        Icon(Icons.Outlined.Search, null, tint = p.onSurface, modifier = Modifier.size(19.dp))
                    }
                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                        // The placeholder checks the trimmed text, so it also shows over
                        // whitespace-only input.
                        if (queryText.isEmpty()) {
                            Text(
                                "搜索歌曲、专辑、歌手、歌单",
                                color = p.secondary, style = MvText.item, maxLines = 1,
                                modifier = Modifier.alpha(fieldAlpha)
                            )
                        }
                        BasicTextField(
                            value = query, onValueChange = { query = it },
                            textStyle = LocalTextStyle.current.merge(MvText.item).merge(TextStyle(color = p.onSurface)),
                            cursorBrush = SolidColor(p.accent), singleLine = true,
                            modifier = Modifier.fillMaxWidth().alpha(fieldAlpha).focusRequester(focusRequester)
                        )
                    }
                    // This checks the untrimmed query, so whitespace-only input can still be
                    // cleared.
                    if (query.isNotEmpty()) {
                        Box(
                            Modifier.padding(end = 10.dp).size(24.dp).clip(CircleShape).background(p.divider)
                                .clickable { query = "" },
                            contentAlignment = Alignment.Center
                        ) { Icon(Icons.Outlined.Close, null, tint = p.secondary, modifier = Modifier.size(12.dp)) }
                    }
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        alpha = barBgAlpha
                        // While fading in, the tab row also rises from 8dp below its place.
                        translationY = (1f - barBgAlpha) * with(density) { 8.dp.toPx() }
                    }
                    .onSizeChanged { tabsWidth = it.width.toFloat() }
            ) {
                // The slider math below divides by 4 and must stay in step with the size of this
                // list.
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
                // Example: a row width of 400px with a 16px margin leaves 368px, or 92px per tab.
                // Tab 1's centre is then 16 + 1.5 × 92 = 154, minus 11dp to centre the 22dp
                // slider. tabsWidth is 0 until first measured.
                val sliderTarget = marginPx + (tabIndex + 0.5f) * (tabsWidth - 2f * marginPx) / 4f -
                    with(density) { 11.dp.toPx() }
                val sliderX by animateFloatAsState(
                    sliderTarget, tween(280, easing = MvMotion.enter), label = "tabSlider"
                )
                Box(
                    Modifier.align(Alignment.BottomStart)
                        .offset { IntOffset(sliderX.roundToInt(), 0) }
                        .width(22.dp).height(2.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(p.accent)
                )
            }
            HorizontalDivider(Modifier.graphicsLayer { alpha = barBgAlpha }, color = p.divider)
            Box(Modifier.fillMaxWidth().weight(1f)) {
                if (queryText.isEmpty()) {
                    Column(
                        Modifier.fillMaxSize().graphicsLayer { alpha = barBgAlpha },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Spacer(Modifier.height(56.dp))
                        Text("想听什么，搜搜看", color = p.secondary, style = MvText.item)
                        // Reloaded whenever this block re-enters composition, and when the query
                        // switches between empty and whitespace-only.
                        val recent = remember(query.isEmpty()) { MelvoStore.recentQueries() }
                        if (recent.isNotEmpty()) {
                            Spacer(Modifier.height(22.dp))
                            Text("最近搜索", color = p.secondary, style = MvText.caption)
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Tapping a chip fills the query, which switches the content to
                                // results.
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
                    // Locale.ROOT keeps lowercasing independent of the device locale, for example
                    // the Turkish dotted and dotless i.
                    val queryLower = queryText.lowercase(Locale.ROOT)
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = Dim.gapSm, bottom = 24.dp)
                    ) {
                        // Receives both the lowercased query and the trimmed original, plus
                        // resultsReveal to drive the entry animation.
                        buildResultsList(
                            p, win, tabIndex, store, queryLower, resultsReveal, queryText,
                            onPlaySongs, player, density
                        )
                    }
                }
            }
        }
    }
}
