package plan.jiyiho.cn.melvo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.MusicLibrary
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
fun CustomScanScreen(onBack: () -> Unit, onStarted: () -> Unit) {
    val p = LocalMelvoPalette.current
    val ctx = LocalContext.current
    // 所有音频源目录 → 该目录下的歌曲数
    var allDirs by remember { mutableStateOf(listOf<Pair<String, Int>>()) }
    var dir by remember { mutableStateOf("") }               // 当前所在目录，空 = 根
    // Read once from the store; later edits live only in this state until startScan saves them.
    var selected by remember { mutableStateOf(MelvoStore.scanDirs().toSet()) }

    // System back leaves the screen from any depth; only the header arrow steps up one folder.
    BackHandler { onBack() }

    // Runs once per entry. Until it returns, allDirs is empty and no folders are listed.
    LaunchedEffect(Unit) { allDirs = MusicLibrary.allMusicDirs(ctx) }

    // 当前层级的子目录（及它们累计的歌曲数）
    val prefix = if (dir.isEmpty()) "/storage/emulated/0/" else "$dir/"
    // Paths outside /storage/emulated/0 never appear. Each child sums the songs of every directory
    // beneath it, e.g. at root, Music/A (3) and Music/B (2) become ("Music", 5). Songs directly in
    // the current dir are not listed, since its own path lacks the trailing slash.
    val children = allDirs
        .filter { it.first.startsWith(prefix) }
        .map { (path, n) -> path.removePrefix(prefix).substringBefore('/') to n }
        .groupBy { it.first }
        .map { (name, list) -> name to list.sumOf { it.second } }
        .sortedBy { it.first }
    // Built the same way as `full` in the list rows, so the 全选 state and each row's checkmark
    // agree.
    val childPaths = children.map { (if (dir.isEmpty()) "/storage/emulated/0" else dir) + "/" + it.first }
    // With no children this stays false, and toggleAll then changes nothing.
    val allChecked = childPaths.isNotEmpty() && childPaths.all { it in selected }

    // Steps up one level, mapping the storage root back to "" so prefix and label use the root
    // form: "/storage/emulated/0/Music" → "/storage/emulated/0" → "".
    val goBack = { if (dir.isEmpty()) onBack() else { dir = dir.substringBeforeLast('/').let { if (it == "/storage/emulated/0") "" else it } } }
    // Only touches this level's children; selections made in other folders are kept.
    val toggleAll = { selected = if (allChecked) selected - childPaths.toSet() else selected + childPaths.toSet() }
    // The selection is saved before onStarted runs.
    val startScan = { MelvoStore.setScanDirs(selected); onStarted() }

    Column(modifier = Modifier.fillMaxSize().background(p.background).windowInsetsPadding(WindowInsets.statusBars)) {
        // 自定义头：返回 | 自定义扫描
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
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
            // Names are unique after groupBy, so they are stable keys.
            items(items = children, key = { it.first }) { (name, count) ->
                val full = ((if (dir.isEmpty()) "/storage/emulated/0" else dir) + "/" + name)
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
                        Text("$count 首", color = p.onSurfaceVar, style = MvText.sub)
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
                // The count covers every selected path across all levels, not just this one.
                val scanLabel = if (selected.isEmpty()) "扫描全部" else "开始扫描（${selected.size}）"
                Text(scanLabel,
                    color = p.background, style = MvText.itemActive)
            }
        }
    }
}
