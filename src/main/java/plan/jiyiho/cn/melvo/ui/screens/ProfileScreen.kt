/*
 * Builds the settings home screen. On phones it shows a scrolling list with a stats card and entry
 * rows that call navigation callbacks. On tablets it shows a two-pane shell that keeps the
 * selected section in local state and draws it beside a sidebar. Setting values come from
 * MelvoStore.state and PlayerController.state as Compose state and are written back through their
 * setter calls, so each row shows whatever the store emits next. RowCard, Hairline, SubScreen and
 * the sheets give every section the same card look, and albums taken from play history feed the
 * stats tiles and the optional header wash.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalDensity
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.CoverSpec
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.components.MvSwitch
import androidx.compose.foundation.clickable
import androidx.compose.ui.Alignment
import plan.jiyiho.cn.melvo.ui.components.FLOW_MOTIONS
import plan.jiyiho.cn.melvo.ui.components.MvChoiceSheet
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.ranges.coerceIn
import plan.jiyiho.cn.melvo.data.AppData
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.outlined.Check
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import android.provider.Settings
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import androidx.compose.runtime.CompositionLocalProvider
import plan.jiyiho.cn.melvo.ui.components.LocalRowBleed
import kotlin.collections.chunked
import kotlin.math.roundToInt
import plan.jiyiho.cn.melvo.ui.components.Cover

/**
 * Labels indexed by the stored playerBg value 0..2. Callers clamp with coerceIn(0, 2) before
 * indexing, so the order must follow the stored values and the list must keep three entries.
 */
private val BG_MODES = listOf("关闭", "柔光封面", "流动封面")

/** 设置 (Profile)：最近专辑统计与各设置入口；平板交给 SettingsPadShell 双栏布局。 */
@Composable
fun ProfileScreen(
    bottomPadding: Dp, onOpenPlay: () -> Unit,
    onOpenAppear: () -> Unit, onOpenMusic: () -> Unit, onOpenAbout: () -> Unit,
    // 仅平板双栏布局使用
    onOpenSound: () -> Unit = {}, onOpenPlayerStyle: () -> Unit = {}, onOpenScan: () -> Unit = {},
    onOpenHistory: () -> Unit = {},
    onOpenDetail: (String, String) -> Unit = { _, _ -> },
) {
    val p = LocalMelvoPalette.current
    val state by MelvoStore.state.collectAsState()
    // The cache is keyed on the history list only. Other store updates reuse it, so the albums
    // reflect the library as it was when history last changed.
    val recent = remember(state.history) { recentAlbums(state.history) }
    // The first recent album also serves as the wash's cover spec. It is null when the wash
    // setting is off or when history yields no album, and in both cases no wash is drawn.
    val headSpec = if (state.settings.headerWash) recent.firstOrNull() else null
    // 平板：整屏交给双栏外壳
    if (rememberMvWindow().padShell) {
        SettingsPadShell(
            recent, headSpec, bottomPadding,
            onOpenSound, onOpenPlayerStyle, onOpenScan,
            onOpenHistory, onOpenDetail, onOpenAbout,
        )
        return
    }
    Box(Modifier.fillMaxSize().background(p.background)) {
        // The wash is drawn first inside the Box so the list paints above it. Both fill the
        // screen, so the gradient shows behind the title.
        if (headSpec != null) HeaderWash(headSpec)
        // The list does not inset itself, so the status bar height is added to its top content
        // padding. This keeps the title clear of the bar while the background and wash still
        // extend beneath it.
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        // The bottom content padding comes from the caller, so the last item can scroll above
        // whatever the caller places over the bottom edge.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = statusTop + 4.dp, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(Dim.gap),
        ) {
            item {
                Text(
                    "设置", color = p.onSurface, style = MvText.hero,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dim.margin),
                )
            }
            item { StatsCard(recent, Modifier.padding(horizontal = Dim.margin)) }
            item {
                RowCard(Modifier.padding(horizontal = Dim.margin)) {
                    // These rows pass an empty trailing slot and rely on showArrow to draw the
                    // chevron, unlike the tablet sidebar, which supplies its own chevron icon.
                    SettingRow("播放与音效", null, MvIcons.Outlined.playCircleOutline, {}, onClick = onOpenPlay, showArrow = true)
                    Hairline()
                    SettingRow("外观", null, MvIcons.Outlined.palette, {}, onClick = onOpenAppear, showArrow = true)
                    Hairline()
                    SettingRow("音乐与数据", null, MvIcons.Outlined.libraryMusic, {}, onClick = onOpenMusic, showArrow = true)
                }
            }
            item {
                RowCard(Modifier.padding(horizontal = Dim.margin)) {
                    SettingRow("关于 MELVO", null, Icons.Outlined.Info, {}, onClick = onOpenAbout, showArrow = true)
                }
            }
            item {
                Text(
                    "Example Studio",
                    letterSpacing = 2.sp, color = p.secondary, textAlign = TextAlign.Center,
                    style = MvText.caption,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
                )
            }
        }
    }
}

// Lays out the settings sidebar beside the selected settings section.
@Composable
private fun SettingsPadShell(
    albums: List<Album>,
    spec: CoverSpec?,
    bottomPad: Dp,
    onOpenSound: () -> Unit,
    onOpenPlayerStyle: () -> Unit,
    onOpenScan: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenDetail: (String, String) -> Unit,
    onOpenAbout: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    val density = LocalDensity.current
    // The status bar top is read in pixels through the current density and converted to dp so it
    // can be compared with a dp floor.
    val statusTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    // Keeps at least 24dp above the sidebar. With no status bar inset (0dp) the top padding
    // becomes 24 + 12 = 36dp.
    val topPad = maxOf(statusTop, 24.dp)
    // -1 shows the overview, otherwise the index of the selected section
    var route by remember { mutableIntStateOf(-1) }

    Row(Modifier.fillMaxSize().background(palette.background)) {
        Column(
            Modifier
                .width(268.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(top = topPad + 12.dp, bottom = bottomPad)
        ) {
            Text(
                "设置",
                Modifier.padding(horizontal = Dim.margin),
                style = MvText.hero,
                color = palette.onSurface,
            )
            Spacer(Modifier.height(Dim.gap))
            StatsCard(albums, Modifier.padding(horizontal = Dim.margin))
            Spacer(Modifier.height(Dim.gap))
            // Each row's position in this list is the route value, and it must match the branches
            // of the when below. The Triple's first number is ignored by the loop, which uses
            // forEachIndexed's index instead.
            val settingsItems = listOf(
                Triple(0, "播放与音效", MvIcons.Outlined.playCircleOutline),
                Triple(1, "外观", MvIcons.Outlined.palette),
                Triple(2, "音乐与数据", MvIcons.Outlined.libraryMusic),
                Triple(3, "关于 MELVO", Icons.Outlined.Info),
            )
            RowCard(Modifier.padding(horizontal = Dim.margin)) {
                settingsItems.forEachIndexed { i, (_, title, icon) ->
                    if (i > 0) Hairline()
                    SettingRow(
                        title,
                        icon = icon,
                        trailing = {
                            Icon(
                                MvIcons.Outlined.chevronRight,
                                null,
                                tint = palette.secondary,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                        onClick = { route = i },
                    )
                }
            }
        }

        // weight(1f) gives the detail pane all the width left after the fixed 268dp sidebar.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(palette.background)
                .border(
                    1.dp,
                    palette.divider,
                    RoundedCornerShape(topStart = 20.dp, bottomStart = 0.dp),
                )
        ) {
            // Passed as each section's onBack. The SubScreen back button and its BackHandler
            // therefore return to the overview (-1) instead of leaving the settings screen.
            val closeSettings = { route = -1 }
            // Any route outside 0..3, including the initial -1, falls through to the overview
            // placeholder.
            when (route) {
                0 -> PlaybackSoundScreen(closeSettings, onOpenSound, onOpenPlayerStyle)
                1 -> AppearanceScreen(closeSettings)
                2 -> MusicDataScreen(closeSettings, onOpenScan, onOpenDetail)
                3 -> AboutScreen(closeSettings, true, onOpenAbout)
                else -> SettingsOverview(spec)
            }
        }
    }
}

// ——— 播放与音效 ———
@Composable
fun PlaybackSoundScreen(onBack: () -> Unit, onOpenSound: () -> Unit, onOpenStyle: () -> Unit) {
    val P = LocalMelvoPalette.current
    val app by MelvoStore.state.collectAsState()
    // Repeat and shuffle are read from the player state, and the other rows read app settings, so
    // this screen follows two separate streams.
    val ps by PlayerController.state.collectAsState()
    var sheetOpen by remember { mutableStateOf(false) }

    SubScreen("播放与音效", onBack) {
        RowCard {
            SettingRow("播放模式", trailing = {
                ValueText(when (ps.repeat) { 1 -> "列表循环"; 2 -> "单曲循环"; else -> "不循环" })
                Chevron()
            }, icon = MvIcons.Outlined.repeat, onClick = { sheetOpen = true })
            Hairline(); SettingRow("播放器样式", icon = MvIcons.Outlined.formatPaint, trailing = { Chevron() }, onClick = onOpenStyle)
            Hairline()
            SettingRow("音效与倍速", trailing = {
                ValueText(if (app.settings.eqOn) "已开启" else "已关闭"); Chevron()
            }, icon = MvIcons.Outlined.tune, onClick = onOpenSound)
            Hairline()
            // The switch writes straight to the store and has no onClick. The displayed value
            // changes only when the store emits the new setting.
            SettingRow("智能过渡", icon = MvIcons.Outlined.graphicEq, trailing = {
                MvSwitch(app.settings.smartTransition) { MelvoStore.setSmartTransition(it) }
            })
        }
    }

    // 播放模式选择面板：repeat/shuffle 写入 PlayerController
    MvSheet(open = sheetOpen, onDismiss = { sheetOpen = false }) {
        Text("播放模式", color = P.secondary, style = MvText.section, modifier = Modifier.padding(top = Dim.gap, bottom = 6.dp))
        // Picking a repeat mode writes it and closes the sheet. The check mark follows ps.repeat,
        // so it moves only once the controller state updates.
        listOf("不循环" to 0, "列表循环" to 1, "单曲循环" to 2).forEach { (name, mode) ->
            SheetChoice(name, MvIcons.Outlined.repeat, ps.repeat == mode) {
                PlayerController.setRepeat(mode); sheetOpen = false
            }
        }
        // Shuffle toggles from the current snapshot and leaves the sheet open, so repeat and
        // shuffle can both be set in one visit.
        SheetChoice("随机播放", MvIcons.Outlined.shuffle, ps.shuffle) { PlayerController.setShuffle(!ps.shuffle) }
        Spacer(Modifier.height(Dim.gap))
    }
}



/**
 * The rows and the three choice sheets share the sheet-open flags created here. A row opens a
 * sheet, and a selection or dismissal closes it again.
 */
@Composable fun AppearanceScreen(onBack: () -> Unit) {
    val p = LocalMelvoPalette.current; val data by MelvoStore.state.collectAsState()
    // The State object itself is handed to AppearanceRows, which reads .value inside its row
    // lambdas rather than receiving a snapshot.
    val dataState = MelvoStore.state.collectAsState()
    // Each flag is kept as a MutableState object so AppearanceRows can open a sheet by writing
    // .value. The delegated vars let the sheets here read and clear the same flag.
    val themeSheetState = remember { mutableStateOf(false) }
    var themeSheet by themeSheetState
    val bgSheetState = remember { mutableStateOf(false) }
    var bgSheet by bgSheetState
    val motionSheetState = remember { mutableStateOf(false) }
    var motionSheet by motionSheetState
    // The stored background mode is clamped before it indexes BG_MODES or marks the checked item.
    // A stored 5 becomes 2, and -1 becomes 0.
    val curBg = data.settings.playerBg.coerceIn(0, 2)
    SubScreen("外观", onBack) {
        RowCard {
            AppearanceRows(curBg, dataState, themeSheetState, bgSheetState, motionSheetState)
        }
    }
    // The stored themeMode maps to a sheet index: 1 (light) is 0, 2 (dark) is 1, and anything else
    // is 2 (follow system). A selection maps back as 0 to 1, 1 to 2 and 2 to 0, so choosing index
    // 2 stores 0.
    MvChoiceSheet("主题", listOf("浅色模式", "深色模式", "跟随系统"),
        when (data.settings.themeMode) { 1 -> 0; 2 -> 1; else -> 2 },
        { themeSheet = false }, themeSheet) { MelvoStore.setThemeMode(when (it) { 0 -> 1; 1 -> 2; else -> 0 }); themeSheet = false }
    MvChoiceSheet("播放页动态背景", BG_MODES, curBg,
        { bgSheet = false }, bgSheet) { MelvoStore.setPlayerBg(it); bgSheet = false }
    // The motion index is clamped to FLOW_MOTIONS' range in the same way as the row label, so the
    // checked item and the shown label agree.
    MvChoiceSheet("流动动效", FLOW_MOTIONS, data.settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex),
        { motionSheet = false }, motionSheet) { MelvoStore.setPlayerMotion(it); motionSheet = false }
}


/**
 * Small wrappers used by AppearanceRows to read the current AppData and to set a sheet-open flag
 * on the state objects passed in.
 */
private fun currentAppData(state: State<AppData>): AppData = state.value
private fun setThemeExpanded(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun setBgExpanded(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun setMotionExpanded(state: MutableState<Boolean>, z: Boolean) { state.value = z }

// Rows of the appearance settings card: theme, player background, flow motion, header wash, haptics.
@Composable
private fun ColumnScope.AppearanceRows(
  bgMode: Int,
  settings: State<AppData>,
  themeExpanded: MutableState<Boolean>,
  bgExpanded: MutableState<Boolean>,
  motionExpanded: MutableState<Boolean>,
) {
  SettingRow("主题", null, MvIcons.Outlined.palette, {
    // Theme labels use the same code mapping as the theme sheet: 1 light, 2 dark, anything else
    // follow system.
    val mode = currentAppData(settings).settings.themeMode
    ValueText(when (mode) { 1 -> "浅色模式"; 2 -> "深色模式"; else -> "跟随系统" })
    Chevron()
  }, { setThemeExpanded(themeExpanded, true) })
  Hairline()

  // 播放页动态背景：关闭 / 柔光封面 / 流动封面
  if (currentAppData(settings).settings.playerStyle == 0) {
    SettingRow("播放页动态背景", null, MvIcons.Outlined.album, {
      ValueText(BG_MODES[bgMode]); Chevron()
    }, { setBgExpanded(bgExpanded, true) })
    Hairline()

    // 流动模式才有“流动动效”选项
    if (bgMode == 2) {
      SettingRow("流动动效", null, MvIcons.Outlined.blurOn, {
        // The clamp matches the one applied to the motion sheet's selected index, so an
        // out-of-range stored value still shows a valid label.
        ValueText(FLOW_MOTIONS[currentAppData(settings).settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex)]); Chevron()
      }, { setMotionExpanded(motionExpanded, true) })
      Hairline()
    }
  }
  // Turning this off makes ProfileScreen pass a null cover spec, which removes the header wash on
  // both phone and tablet layouts.
  SettingRow("设置页氛围色", null, MvIcons.Outlined.blurOn, {
    MvSwitch(currentAppData(settings).settings.headerWash) { MelvoStore.setHeaderWash(it) }
  })
  Hairline()
  SettingRow("触感反馈", null, MvIcons.Outlined.vibration, {
    MvSwitch(currentAppData(settings).settings.haptics) { MelvoStore.setHaptics(it) }
  })
}

// Music data — online mode + song scan + history + data management.
@Composable
private fun ColumnScope.musicDataSettingsItems(
    onScan: () -> Unit,
    onNavigate: (String, String) -> Unit,
    state: State<AppData>,
    softwareModeOpen: MutableState<Boolean>,
    dataManagementOpen: MutableState<Boolean>,
) {
    SettingRow(
        label = "软件模式",
        icon = if (state.value.settings.onlineMode) MvIcons.Outlined.wifi else MvIcons.Outlined.wifiOff,
        trailing = { ValueText(if (state.value.settings.onlineMode) "在线" else "离线"); Chevron() },
        onClick = { softwareModeOpen.value = true },
    )
    Hairline()
    SettingRow(
        label = "扫描歌曲",
        icon = MvIcons.Outlined.download,
        trailing = {
            if (state.value.scanning) ValueText("正在扫描")
            else Chevron()
        },
        onClick = onScan,
    )
    Hairline()
    SettingRow(
        label = "播放历史",
        icon = MvIcons.Outlined.history,
        trailing = { ValueText("${state.value.history.size} 首") },
        onClick = { onNavigate("history", "") },
    )
    Hairline()
    SettingRow(
        label = "数据管理",
        icon = MvIcons.Outlined.shield,
        trailing = { Chevron() },
        onClick = { dataManagementOpen.value = true },
    )
}

// A titled screen with a back button and a scrolling content column.
@Composable
private fun SubScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalMelvoPalette.current
    // While a SubScreen is in composition, the system back gesture is routed to the same onBack as
    // the arrow button.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().background(p.background).windowInsetsPadding(WindowInsets.statusBars)) {
        // The Box overlays the back button at the start and the title at the center, so the title
        // stays centered no matter how wide the button is.
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onBack, Modifier.align(Alignment.CenterStart))
            Text(title, style = MvText.title, color = p.onSurface, modifier = Modifier.align(Alignment.Center))
        }
        // weight(1f) lets the scrolling content fill the height below the header. Side padding
        // comes from Dim.margin, and content items are spaced by Dim.gap.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Dim.margin).padding(top = 12.dp, bottom = Dim.gapLg), verticalArrangement = Arrangement.spacedBy(Dim.gap),
            content = content)
    }
}

@Composable
private fun HoldToConfirm(label: String, onConfirmed: () -> Unit) {
    val dark = isSystemInDarkTheme()
    val active = Color(if (dark) 0xFFE07B6A else 0xFFC4523F)
    var pressed by remember { mutableStateOf(false) }
    val prog = remember { Animatable(0f) }
    LaunchedEffect(pressed) {
        if (!pressed) { prog.animateTo(0f, spring(dampingRatio = 1f, stiffness = 380f)) }
        else {
            prog.animateTo(1f, androidx.compose.animation.core.tween(1200, easing = androidx.compose.animation.core.LinearEasing))
            if (prog.value >= 1f) { pressed = false; onConfirmed() }
        }
    }
    val shape = RoundedCornerShape(16.dp)
    Box(Modifier.clip(shape).border(1.dp, active, shape)
        .drawBehind { drawRect(active.copy(alpha = 0.16f), size = androidx.compose.ui.geometry.Size(size.width * prog.value.coerceIn(0f, 1f), size.height)) }
        .pointerInput(Unit) {
            // 按住期间置为按下，松开或取消即复位
            awaitEachGesture {
                awaitFirstDown()
                pressed = true
                waitForUpOrCancellation()
                pressed = false
            }
        },
        contentAlignment = Alignment.TopStart) { Text(label, Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = active, style = MvText.caption) }
}

@Composable
private fun SheetChoice(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalMelvoPalette.current
    // Only the selected choice gets a check mark. The others render an empty trailing slot, so
    // rows keep the same layout.
    SettingRow(label, icon = icon,
        trailing = { if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = palette.accent) },
        onClick = onClick)
}

/** 从历史里取最近几首歌的不同专辑（按封面去重，最多 4 张）。 */
private fun recentAlbums(history: List<String>): List<Album> {
    // Albums are deduplicated by cover URI, falling back to album id when there is none. Two
    // albums that share one artUri therefore count once.
    val seen = HashSet<String>()
    val out = ArrayList<Album>(4)
    // The scan walks history in list order. For history [s1 on album A with art X, s2 on album B
    // with art X, s3 on album C with no art], the result is [A, C].
    for (id in history) {
        // Ids whose song or album cannot be resolved are skipped and never count toward the limit.
        val song = MelvoStore.song(id) ?: continue
        val alb = song.albumId?.let(MelvoStore::album) ?: continue
        if (!seen.add(alb.artUri ?: alb.id)) continue
        out.add(alb)
        // The scan stops as soon as four albums are collected, so a long history is not walked
        // past that point.
        if (out.size == 4) break
    }
    return out
}

/** 本地曲库统计卡片：歌曲数、专辑数、播放次数，有专辑时附带封面。 */
@Composable
private fun StatsCard(list: List<Album>, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    val state by MelvoStore.state.collectAsState()
    // Play counts are summed across every song in the library, not only the recent albums shown.
    val plays = state.songs.sumOf { it.plays }
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Dim.cardRadius))
            .background(p.surface)
            .border(1.dp, p.divider, RoundedCornerShape(Dim.cardRadius))
    ) {
        // With no recent albums, the number sits beside a two-line label that also includes the
        // artist count. Otherwise the count stacks over a single caption line, with cover tiles to
        // its right.
        if (list.isEmpty()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 无封面时，数字与统计文字并排显示。
                FocusNumber(state.songs.size)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("本地歌曲", color = p.onSurface, style = MvText.item)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "${state.albums.size} 专辑 · ${MelvoStore.artists.size} 歌手 · $plays 次播放",
                        color = p.secondary, style = MvText.caption,
                    )
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    FocusNumber(state.songs.size)
                    Spacer(Modifier.height(4.dp))
                    // This caption shares the row with the tiles, so it is held to one line and
                    // ellipsized rather than wrapped.
                    Text(
                        "本地歌曲 · ${state.albums.size} 专辑 · $plays 次播放",
                        color = p.secondary,
                        style = MvText.caption,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(12.dp))
                CoverTiles(list)
            }
        }
    }
}

// Staggered fade-and-scale entrance for a tile; snaps straight to visible when motion is disabled.
@Composable
private fun TileIn(index: Int, enabled: Boolean, content: @Composable () -> Unit) {
    // The starting value is read only on first composition, because remember has no key. If
    // enabled changes later, the effect below snaps or animates from the current value.
    val progress = remember { Animatable(if (enabled) 0f else 1f) }
    LaunchedEffect(index, enabled) {
        if (!enabled) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }
        // Tiles start in a stagger of 40ms per index, so tile 3 starts 120ms after tile 0.
        delay(index * 40L)
        progress.animateTo(1f, tween(240, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
    }
    Box(
        Modifier.graphicsLayer {
            alpha = progress.value
            // Scale grows with progress from 0.82 to 1.0. At progress 0.5 the scale is 0.82 + 0.09
            // = 0.91, and alpha is 0.5.
            val s = 0.82f + 0.18f * progress.value
            scaleX = s; scaleY = s
        }
    ) { content() }
}

@Composable
private fun HeaderWash(spec: CoverSpec) {
    val palette = LocalMelvoPalette.current
    // The whole wash layer is dimmed by this factor. In a light palette the top edge ends at 0.3
    // opacity, and past 6% of the height at 0.72 × 0.3 ≈ 0.22.
    val headerAlpha = if (palette.isDark) 0.26f else 0.3f
    // When the cover spec changes, the wash colour fades to the new accent over 1000ms instead of
    // switching at once.
    val accent by animateColorAsState(rememberCoverAccent(spec), tween(1000), label = "headerWash")
    Box(Modifier.fillMaxSize().alpha(headerAlpha)) {
        Canvas(Modifier.fillMaxSize()) {
            // The gradient is full accent at the top, 72% alpha at 6% of the height and fully
            // transparent from 22% down, so only the area behind the title is tinted.
            drawRect(
                Brush.verticalGradient(
                    0f to accent,
                    0.06f to accent.copy(alpha = 0.72f),
                    0.22f to accent.copy(alpha = 0f),
                )
            )
        }
    }
}

// 系统"动画时长"设为关闭（scale=0）时视为禁用动效；读取失败时默认启用。
@Composable
private fun rememberMotionEnabled(): Boolean {
    val context = LocalContext.current
    // The result is remembered per context, so a change to the system setting takes effect only
    // when the context changes or this call leaves composition.
    return remember(context) {
        runCatching {
            // A missing setting reads as 1f, so motion is on. Only an explicit 0 scale disables
            // it, and an exception falls back to true through getOrDefault.
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) > 0f
        }.getOrDefault(true)
    }
}

@Composable
private fun RowCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalMelvoPalette.current
    val gap = Dim.gap
    // 卡片内的分隔线按 gap 左右缩进
    CompositionLocalProvider(LocalRowBleed provides gap) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Dim.cardRadius))
                .background(p.surface)
                .border(1.dp, p.divider, RoundedCornerShape(Dim.cardRadius)),
            content = content
        )
    }
}

@Composable
private fun Hairline() {
    val p = LocalMelvoPalette.current
    // The horizontal inset is the one provided by the nearest RowCard, so a hairline's indent
    // depends on the card it sits in.
    val b = LocalRowBleed.current
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = b)
            .height(1.dp)
            .background(p.divider)
    )
}

@Composable
internal fun ValueText(s: String) {
    // The 6dp end padding separates the value from a following Chevron in trailing slots.
    Text(s, color = LocalMelvoPalette.current.secondary, style = MvText.meta, modifier = Modifier.padding(end = 6.dp))
}


@Composable
private fun FocusNumber(value: Int) {
    val c = LocalMelvoPalette.current
    val motion = rememberMotionEnabled()
    // Starting at 0 makes the first appearance count up from zero. Later value changes animate
    // from the currently shown number.
    val anim = remember { Animatable(0f) }
    // Keyed on value and motion. A new song count restarts the tween, and with motion off the
    // number jumps straight to the target.
    LaunchedEffect(value, motion) {
        if (motion) {
            anim.animateTo(
                value.toFloat(),
                animationSpec = tween(520, easing = CubicBezierEasing(0.33f, 1.0f, 0.68f, 1.0f)),
            )
        } else {
            anim.snapTo(value.toFloat())
        }
    }
    // Mid-tween floats are rounded for display, so 41.6 shows as 42.
    val v = anim.value.roundToInt()
    Text(
        text = v.toString(),
        color = c.onSurface,
        maxLines = 1,
        style = MvText.hero.copy(fontFeatureSettings = "tnum"),
    )
}

@Composable
private fun CoverTiles(covers: List<Album>) {
    val motion = rememberMotionEnabled()
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Albums are laid out two per row. Four albums give two full rows, and three give a row of
        // two over a row of one.
        val rows = covers.chunked(2)
        rows.forEachIndexed { rIdx, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { cIdx, c ->
                    // Tiles cascade in grid order: two per row.
                    TileIn(rIdx * 2 + cIdx, motion) {
                        Cover(c, Modifier.size(28.dp), cornerRadius = 8.dp)
                    }
                }
            }
        }
    }
}

@Composable
private fun SettingsOverview(cover: CoverSpec?) {
    val P = LocalMelvoPalette.current
    // Shown in the tablet detail pane when no section is selected, with the same optional header
    // wash used by the phone list.
    Box(Modifier.fillMaxSize().background(P.background)) {
        if (cover != null) HeaderWash(cover)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("MELVO", style = MvText.hero, color = P.onSurface, letterSpacing = 4.sp)
            Spacer(Modifier.height(10.dp))
            Text("从左侧选择一项设置", style = MvText.meta, color = P.secondary)
        }
    }
}
