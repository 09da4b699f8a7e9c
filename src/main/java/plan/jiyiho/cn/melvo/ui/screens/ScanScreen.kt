/*
 * Provides three scan screens that read the shared MelvoStore state and the MusicLibrary progress
 * flow, and write user choices back through MelvoStore. ScanScreen shows one of three things at
 * the top: live progress with a cancel button, a completion count, or the two scan buttons. Below
 * that it has filter switches, each of which stores a setting and then starts a quiet rescan, and
 * a directory list whose switches add paths to or remove them from the excluded set.
 * CustomScanScreen builds a drill-down folder browser from allMusicDirs and keeps the current
 * folder and the selected paths in local state until starting a scan saves them with setScanDirs.
 * ScanHelpScreen loads diagnostic counts once, and its tappable rows lead back to the filter
 * settings.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.MusicLibrary
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.MvSwitch
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.MutableState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.setValue
import android.os.Build
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/**
 * Root of primary shared storage. Paths under it are shown relative to it, and the custom scan
 * browser treats it as the top level.
 */
private const val PRIMARY_ROOT = "/storage/emulated/0"

/**
 * 扫描歌曲 —— 扫描入口 + 音频过滤规则（切换后写入设置并静默重扫）。
 * 扫描中显示进度，完成后显示"扫描结束，共扫描到 N 首"。
 */
@Composable
fun ScanScreen(onBack: () -> Unit, onCustom: () -> Unit, onHelp: () -> Unit) {
    val p = LocalMelvoPalette.current
    val context = LocalContext.current
    // Both flows are collected as state, so this screen recomposes whenever the store state or the
    // scan progress changes.
    val state by MelvoStore.state.collectAsState()
    val progress by MusicLibrary.progress.collectAsState()
    val s = state.settings

    // The system back gesture does the same as the header arrow.
    BackHandler(onBack = onBack)

    // 扫描结束提示：跟踪是否经历过一轮扫描
    val wasScanning = remember { mutableStateOf(false) }
    val justDone = remember { mutableStateOf(false) }
    // Runs again each time the scanning flag flips. A switch to true marks that a scan was seen
    // and hides any old summary. A switch to false after that marks the scan as just finished. On
    // first entry with scanning already false, neither flag changes, so the summary appears only
    // for a scan that ended while this screen was showing.
    LaunchedEffect(state.scanning) {
        if (state.scanning) {
            wasScanning.value = true
            justDone.value = false
        } else if (wasScanning.value) {
            wasScanning.value = false
            justDone.value = true
        }
    }

    // 排除目录，扫描结束后重新读取
    val excluded = remember { mutableStateOf(MelvoStore.excludedDirs()) }
    // Each time scanning is false, the excluded set is reloaded from the store, so changes the
    // scan made to it show up without leaving the screen.
    LaunchedEffect(state.scanning) {
        if (!state.scanning) excluded.value = MelvoStore.excludedDirs()
    }

    // 目录列表合并「已扫到的目录（带歌曲数）」+「已排除目录（计 0）」，按目录名排序
    val dirs = state.folders.map { it.path to it.songIds.size } +
        excluded.value.map { it to 0 }
    // Sorted by the last path segment, so "/storage/emulated/0/Music" sorts as "Music". A path
    // ending in '/' has a blank last segment and falls back to its full path as the sort key.
    val libList = dirs.distinctBy { it.first }
        .sortedBy { it.first.substringAfterLast('/').ifBlank { it.first } }

    Column(Modifier.fillMaxSize().background(p.background).windowInsetsPadding(WindowInsets.statusBars)) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, tint = p.onSurface, onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart))
            Text("扫描歌曲", color = p.onSurface, style = MvText.title, modifier = Modifier.align(Alignment.Center))
        }
        // weight(1f) gives the scrolling body all height left below the header row.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = Dim.margin).padding(top = 16.dp, bottom = Dim.gapLg)) {
            // Scanning is checked before justDone, so a new scan replaces the summary with
            // progress.
            when {
                state.scanning -> ScanProgressBlock(progress)
                justDone.value -> {
                    Text(
                        "扫描结束，共扫描到 ${state.songs.size} 首歌曲",
                        color = p.onSurface, style = MvText.item,
                        modifier = Modifier.padding(vertical = 14.dp),
                    )
                    // Starting a rescan from the summary turns scanning on, which clears justDone
                    // through the effect above.
                    ScanButtons({ MelvoStore.refreshAsync(context) }, onCustom)
                }
                else -> ScanButtons({ MelvoStore.refreshAsync(context) }, onCustom)
            }

            // 音频过滤：切换后写入设置并静默重扫
            Text("扫描过滤规则", color = p.secondary, style = MvText.section, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Dim.cardRadius)).background(p.surface)
                .border(1.dp, p.divider, RoundedCornerShape(Dim.cardRadius)).padding(horizontal = Dim.gap)) {
                SettingRow("不扫描 100KB 以下的音频", trailing = {
                    MvSwitch(s.filterSize, {
                        // The filter value is written before the quiet rescan is started, so the
                        // two calls stay in this order.
                        MelvoStore.setFilter("size", it); MelvoStore.refreshQuiet(context)
                    })
                })
                Hair()
                SettingRow("不扫描 60 秒及以下的音频", trailing = {
                    MvSwitch(s.filterDur, {
                        MelvoStore.setFilter("dur", it); MelvoStore.refreshQuiet(context)
                    })
                })
                // The keep-short-songs option is shown only while the duration filter is on.
                if (s.filterDur) {
                    Hair()
                    Row(
                        Modifier.fillMaxWidth().height(48.dp)
                            .clickable {
                                // The whole row is the tap target, and it stores the opposite of
                                // the current durKeep setting.
                                MelvoStore.setFilter("durKeep", !s.filterDurKeep); MelvoStore.refreshQuiet(context)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CheckMark(s.filterDurKeep)
                        Text("保留 60 秒及以下可识别为歌曲的音频", color = p.secondary, style = MvText.meta)
                    }
                }
                Hair()
                SettingRow("不扫描录音文件（amr）", trailing = {
                    MvSwitch(s.filterAmr, {
                        MelvoStore.setFilter("amr", it); MelvoStore.refreshQuiet(context)
                    })
                })
            }

            // 目录列表：已扫到的目录带歌曲数，已排除目录计 0；勾选切换是否排除
            if (libList.isNotEmpty()) {
                Text("音乐目录", color = p.secondary, style = MvText.section, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp))
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Dim.cardRadius)).background(p.surface)
                    .border(1.dp, p.divider, RoundedCornerShape(Dim.cardRadius)).padding(horizontal = Dim.gap)) {
                    libList.forEachIndexed { i, entry ->
                        val (dir, count) = entry
                        // A divider is drawn between rows only, never above the first.
                        if (i > 0) Hair()
                        // A switch that is on means excluded. The count pairs for excluded paths
                        // are 0, and DirRow hides the count when the switch is on.
                        val isExcluded = dir in excluded.value
                        DirRow(
                            name = dir.substringAfterLast('/').ifBlank { dir },
                            path = dir,
                            count = count,
                            checked = isExcluded,
                        ) { toggleDirExcluded(dir, excluded, it) }
                    }
                }
            }

            // 裸文本链接（无底色 / 无框 / 无占位）
            Row(Modifier.fillMaxWidth().padding(top = 24.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center) {
                Text("歌曲扫描不到？ ", color = p.secondary, style = MvText.meta)
                // Only the second text is clickable; it calls onHelp.
                Text("了解原因", color = p.onSurface, style = MvText.meta.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.clickable(onClick = onHelp))
            }
        }
    }
}

// Accessors for the scan screen's remembered states.
private fun getFirstFlag(state: MutableState<Boolean>) = state.value
private fun setFirstFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getSecondFlag(state: MutableState<Boolean>) = state.value
private fun setSecondFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getExcludedDirs(state: MutableState<Set<String>>) = state.value

// Adds or removes a directory from the excluded set and persists the change.
private fun toggleDirExcluded(path: String, state: MutableState<Set<String>>, excluded: Boolean) {
    val current = state.value
    state.value = if (excluded) current + path else current - path
    MelvoStore.setDirExcluded(path, excluded, true)
}

/**
 * Two pill buttons: the filled one starts a full scan and the outlined one opens custom scan. Both
 * only call back to the caller.
 */
@Composable private fun ScanButtons(
    onFullScanClick: () -> Unit,
    onCustomScanClick: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(CircleShape).background(palette.onSurface).clickable(onClick = onFullScanClick),
            contentAlignment = Alignment.Center,
        ) { Text("全盘扫描", style = MvText.itemActive, color = palette.background) }
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(CircleShape).background(palette.surface).border(1.dp, palette.divider, CircleShape).clickable(onClick = onCustomScanClick),
            contentAlignment = Alignment.Center,
        ) { Text("自定义扫描", style = MvText.itemActive, color = palette.onSurface) }
    }
}

/**
 * Shows the percentage and found count, an animated bar, the path being scanned and a cancel
 * button, all taken from one Progress value.
 */
@Composable
private fun ScanProgressBlock(p: MusicLibrary.Progress) {
    val palette = LocalMelvoPalette.current
    // Animated fill fraction of the progress bar.
    val animPct by animateFloatAsState(
        targetValue = p.pct / 100f,
        animationSpec = tween(240),
        label = "scanPct",
    )
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Text("已扫描 ${p.pct}%，扫描到 ${p.found} 首歌曲", color = palette.onSurface, style = MvText.item)
        Box(
            modifier = Modifier
                .fillMaxWidth().height(3.dp).clip(CircleShape).background(palette.divider),
        ) {
            // The inner bar fills the animated fraction of the track width over the
            // divider-coloured track.
            Box(Modifier.fillMaxWidth(animPct).height(3.dp).clip(CircleShape).background(palette.onSurface))
        }
        // Paths under primary storage are shown relative to it. Other paths pass through
        // unchanged, and a blank path is shown as an ellipsis.
        val pathTail = p.path.removePrefix("/storage/emulated/0/")
        Text(
            "正在扫描：${pathTail.ifBlank { "…" }}",
            color = palette.secondary, style = MvText.caption, maxLines = 1,
        )
        // Cancel button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(CircleShape)
                .background(palette.surface)
                .border(1.dp, palette.divider, CircleShape)
                .clickable { MelvoStore.cancelScan() },
            contentAlignment = Alignment.Center,
        ) {
            Text("取消扫描", color = palette.onSurface, style = MvText.itemActive)
        }
    }
}

/**
 * A 1 dp divider line in the palette's divider colour.
 */
@Composable private fun Hair() { val p = LocalMelvoPalette.current; Box(Modifier.fillMaxWidth().height(1.dp).background(p.divider)) }

/**
 * A 20 dp rounded square. When checked it is filled with a check icon and its border width is 0.
 * When unchecked it is transparent with a half-alpha outline.
 */
@Composable
fun CheckMark(checked: Boolean) {
    val p = LocalMelvoPalette.current
    Box(
        Modifier
            .size(20.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(if (checked) p.onSurface else Color.Transparent)
            .border(
                if (checked) 0.dp else 1.5.dp,
                p.secondary.copy(alpha = 0.5f),
                RoundedCornerShape(5.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        if (checked) Icon(
            Icons.Outlined.Check,
            null,
            Modifier.size(14.dp),
            tint = p.background
        )
    }
}

/**
 * One directory row. When it is excluded, the icon and name are dimmed, the song count is hidden
 * and the "排除" label is emphasised.
 */
@Composable
private fun DirRow(
    name: String,
    path: String,
    count: Int,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val p = LocalMelvoPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .height(60.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(
            MvIcons.Outlined.folder,
            null,
            Modifier.size(20.dp),
            tint = if (checked) p.secondary.copy(alpha = 0.5f) else p.onSurface
        )
        Column(Modifier.weight(1f).widthIn(min = 0.dp)) {
            Text(
                name,
                color = if (checked) p.secondary else p.onSurface,
                style = MvText.item,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "手机存储/" + path.removePrefix("/storage/emulated/0/"),
                color = p.secondary,
                style = MvText.tiny,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (!checked) Text("$count 首", color = p.secondary, style = MvText.meta)
        Text("排除", color = if (checked) p.onSurface else p.secondary, style = MvText.tiny)
        MvSwitch(checked, onCheckedChange)
    }
}

/**
 * Folder browser for choosing scan directories. dir holds the folder being viewed ("" for the
 * storage root), and selected starts from the saved scan dirs and is kept local until a scan is
 * started.
 */
@Composable
fun CustomScanScreen(onBack: () -> Unit, onStarted: () -> Unit) {
    val p = LocalMelvoPalette.current
    val ctx = LocalContext.current
    // 所有音频源目录 → 该目录下的歌曲数
    var allDirs by remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    var dir by remember { mutableStateOf("") }               // 当前所在目录，空 = 根
    var selected by remember { mutableStateOf(MelvoStore.scanDirs().toSet()) }

    // System back calls onBack directly, while the header arrow uses goBack.
    BackHandler { onBack() }

    // Loads the directory list once when the screen enters. Until it arrives, children is empty,
    // so no rows are listed and "全选" stays unchecked.
    LaunchedEffect(Unit) { allDirs = MusicLibrary.allMusicDirs(ctx) }

    // 当前层级的子目录（及它们累计的歌曲数）
    val prefix = if (dir.isEmpty()) "/storage/emulated/0/" else "$dir/"
    // Groups every known directory under the current level by its first path segment and adds up
    // the counts. Example at root: [Music/A 3, Music/B 2, Download 1] gives Download=1 and
    // Music=5, sorted by name. A path equal to the root itself or to dir does not start with the
    // prefix, so it is skipped.
    val children = allDirs
        .filter { it.first.startsWith(prefix) }
        .map { (path, n) -> path.removePrefix(prefix).substringBefore('/') to n }
        .groupBy { it.first }
        .map { (name, list) -> name to list.sumOf { it.second } }
        .sortedBy { it.first }
    // Rebuilds absolute paths for the listed children so they match the form of the entries in
    // selected.
    val childPaths = children.map { (if (dir.isEmpty()) "/storage/emulated/0" else dir) + "/" + it.first }
    // The list must be non-empty, so a level with no subfolders is never shown as all checked.
    val allChecked = childPaths.isNotEmpty() && childPaths.all { it in selected }

    // Moves up one level. For example, ".../0/Music/A" becomes ".../0/Music", and ".../0/Music"
    // becomes the root path, which is mapped back to "". At the root it leaves the screen.
    val goBack = { if (dir.isEmpty()) onBack() else { dir = dir.substringBeforeLast('/').let { if (it == "/storage/emulated/0") "" else it } } }
    // If every child at this level is selected, all of them are removed; otherwise all are added.
    // Selections at other levels stay as they are.
    val toggleAll = { selected = if (allChecked) selected - childPaths.toSet() else selected + childPaths.toSet() }
    // Saves the selection before calling onStarted. An empty set is saved as well, and the button
    // labels that case "扫描全部".
    val startScan = { MelvoStore.setScanDirs(selected); onStarted() }

    Column(modifier = Modifier.fillMaxSize().background(p.background).windowInsetsPadding(WindowInsets.statusBars)) {
        // 自定义头：返回 | 自定义扫描
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The header arrow goes up one folder level before leaving the screen.
            IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, goBack,
                modifier = Modifier.align(Alignment.CenterStart))
            Text(
                "自定义扫描",
                color = p.onSurface,
                style = MvText.title,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // 当前路径行
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(MvIcons.Outlined.folder, contentDescription = null,
                modifier = Modifier.size(20.dp), tint = p.onSurface)
            Text(
                if (dir.isEmpty()) "手机存储" else dir.removePrefix("/storage/emulated/0/"),
                color = p.onSurface,
                style = MvText.itemActive,
            )
        }

        // 全选
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clickable { toggleAll() }
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CheckMark(allChecked)
            Text("全选", color = p.onSurface, style = MvText.itemActive)
        }

        // 子目录列表
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Rows are keyed by folder name, which is unique within one level because of the
            // groupBy above.
            items(items = children, key = { it.first }) { (name, count) ->
                val full = ((if (dir.isEmpty()) "/storage/emulated/0" else dir) + "/" + name)
                // A row is checked only when its exact absolute path is in selected.
                val checked = full in selected
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clickable { dir = full }
                        .padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CheckMark(checked)
                    Column(Modifier.weight(1f)) {
                        Text(name, color = p.onSurface, style = MvText.itemActive,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("$count 首", color = p.secondary, style = MvText.caption)
                    }
                    Icon(MvIcons.Outlined.chevronRight, contentDescription = null,
                        tint = p.onSurface,
                        modifier = Modifier.size(20.dp))
                }
            }
        }

        // 底部开始扫描按钮（跟随键盘之上；无选中 = 扫全部）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(CircleShape)
                    .background(p.onSurface)
                    .clickable { startScan() },
                contentAlignment = Alignment.Center,
            ) {
                // Example: three selected paths give "开始扫描（3）".
                val scanLabel = if (selected.isEmpty()) "扫描全部" else "开始扫描（${selected.size}）"
                Text(scanLabel,
                    color = p.background, style = MvText.itemActive)
            }
        }
    }
}

/** 扫描后的状态: 换歌手 / 范围选择 / 已完成 (OK). */
enum class ScanKind { NEW_ARTIST, RANGE, OK }

/**
 * Lists why songs may be missing: permission state, counts from MusicLibrary.diagnostics, the
 * library size and the number of excluded dirs, plus a rescan button.
 */
@Composable
fun ScanHelpScreen(onBack: () -> Unit, onFilters: () -> Unit) {
    val state by MelvoStore.state.collectAsState()
    var diag by remember { mutableStateOf<MusicLibrary.Diag?>(null) }
    var excludedCount by remember { mutableStateOf(0) }
    val palette = LocalMelvoPalette.current
    val context = LocalContext.current
    BackHandler { onBack() }
    // Diagnostics and the excluded count load once on entry. Rows depending on diag show "…" until
    // it is set.
    LaunchedEffect(Unit) {
        diag = MusicLibrary.diagnostics(context)
        excludedCount = MelvoStore.excludedDirs().size
    }
    // Checks the READ_MEDIA_AUDIO grant on each recomposition, so the row follows permission
    // changes whenever the screen redraws.
    val hasAudioPermission = androidx.core.content.ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.READ_MEDIA_AUDIO
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED

    Column(Modifier.fillMaxSize().background(palette.background).windowInsetsPadding(WindowInsets.statusBars)) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, palette.onSurface, onBack, Modifier.align(Alignment.CenterStart))
            Text("歌曲扫描不到", Modifier.align(Alignment.Center), color = palette.onSurface, style = MvText.title)
        }
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(horizontal = Dim.margin).padding(top = 10.dp, bottom = Dim.gapLg)
        ) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(Dim.cardRadius)).background(palette.surface)
                    .border(1.dp, palette.divider, RoundedCornerShape(Dim.cardRadius)).padding(horizontal = Dim.gap)
            ) {
                // Only the permission row passes highlight, so its value turns accent-coloured
                // when the permission is granted.
                DiagRow("存储权限", if (hasAudioPermission) "已允许" else "未允许", hasAudioPermission)
                Hair()
                DiagRow("系统收录音频", diag?.let { "${it.systemIndexed} 首" } ?: "…")
                Hair()
                // The recognised count comes from the live store state, not from diag, so it never
                // shows "…".
                DiagRow("MELVO 识别", "${state.songs.size} 首")
                Hair()
                // The filtered and excluded-directory rows are tappable and both open the filter
                // settings through onFilters.
                DiagRow("被过滤规则挡掉", diag?.let { "${it.filtered} 首" } ?: "…", tappable = true, onClick = onFilters)
                Hair()
                DiagRow("加密音频（ncm / kgm / qmc 等）", diag?.let { "${it.encrypted} 个" } ?: "…")
                Hair()
                DiagRow("未被系统收录", diag?.let { "${it.unindexed} 个" } ?: "…")
                Hair()
                DiagRow("排除目录", "$excludedCount 个", tappable = true, onClick = onFilters)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(14.dp))
            Box(
                Modifier.fillMaxWidth().height(52.dp).clip(CircleShape).background(palette.surface)
                    .border(1.dp, palette.divider, CircleShape).clickable {
                        // Starts the asynchronous rescan and then leaves the help screen.
                        MelvoStore.refreshAsync(context); onBack()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text("重新扫描", color = palette.onSurface, style = MvText.itemActive)
            }
        }
    }
}

/**
 * A 48 dp label/value row. The label turns accent-coloured and a chevron appears whenever tappable
 * is true.
 */
@Composable
private fun DiagRow(label: String, value: String, highlight: Boolean = false, tappable: Boolean = false, onClick: (() -> Unit)? = null) {
    val palette = LocalMelvoPalette.current
    // The row becomes clickable only when tappable is true and onClick is present; otherwise it
    // keeps the same size but ignores taps.
    val rowModifier = if (tappable && onClick != null) {
        androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable { onClick() }
    } else {
        androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(48.dp)
    }
    Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            Modifier.weight(1f),
            color = if (tappable) palette.accent else palette.onSurface,
            style = MvText.itemActive
        )
        Text(
            value,
            color = if (highlight) palette.accent else palette.secondary,
            style = MvText.meta,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        if (tappable) {
            Icon(
                Icons.Outlined.KeyboardArrowRight,
                null,
                tint = palette.accent,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
