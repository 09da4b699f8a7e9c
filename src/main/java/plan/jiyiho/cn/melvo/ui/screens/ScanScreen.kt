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

private const val PRIMARY_ROOT = "/storage/emulated/0"

/**
 * 扫描歌曲 —— 扫描入口 + 音频过滤规则（切换后写入设置并静默重扫）。
 * 扫描中显示进度，完成后显示"扫描结束，共扫描到 N 首"。
 */
@Composable
fun ScanScreen(onBack: () -> Unit, onCustom: () -> Unit, onHelp: () -> Unit) {
    val p = LocalMelvoPalette.current
    val context = LocalContext.current
    val state by MelvoStore.state.collectAsState()
    val progress by MusicLibrary.progress.collectAsState()
    val s = state.settings

    // Routes the system back gesture to the same handler as the header arrow.
    BackHandler(onBack = onBack)

    // 扫描结束提示：跟踪是否经历过一轮扫描
    val wasScanning = remember { mutableStateOf(false) }
    val justDone = remember { mutableStateOf(false) }
    // Re-runs each time scanning flips. The "done" message appears only after a real
    // scanning-to-idle transition, so opening the screen while idle shows just the buttons. A new
    // scan clears the message again.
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
    // Also runs on first composition when idle. Re-reading after each scan picks up exclusion
    // changes made while it ran.
    LaunchedEffect(state.scanning) {
        if (!state.scanning) excluded.value = MelvoStore.excludedDirs()
    }

    // 目录列表合并「已扫到的目录（带歌曲数）」+「已排除目录（计 0）」，按目录名排序
    val dirs = state.folders.map { it.path to it.songIds.size } +
        excluded.value.map { it to 0 }
    // distinctBy keeps the first entry for each path, so a scanned folder's real song count wins
    // over its excluded entry with 0. Rows sort by the last path segment, e.g.
    // "/storage/emulated/0/Music" sorts as "Music". A path ending in '/' has a blank last segment,
    // so the full path is used instead.
    val libList = dirs.distinctBy { it.first }
        .sortedBy { it.first.substringAfterLast('/').ifBlank { it.first } }

    Column(Modifier.fillMaxSize().background(p.background).windowInsetsPadding(WindowInsets.statusBars)) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, tint = p.onSurface, onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart))
            Text("扫描歌曲", color = p.onSurface, style = MvText.title, modifier = Modifier.align(Alignment.Center))
        }
        // weight(1f) gives the scroll area all the height below the fixed header.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
            .padding(horizontal = Dim.margin).padding(top = 16.dp, bottom = Dim.gapLg)) {
            when {
                // Branch order matters: a running scan hides the finished message even if justDone
                // is still set.
                state.scanning -> ScanProgressBlock(progress)
                justDone.value -> {
                    Text(
                        "扫描结束，共扫描到 ${state.songs.size} 首歌曲",
                        color = p.onSurface, style = MvText.item,
                        modifier = Modifier.padding(vertical = 14.dp),
                    )
                    ScanButtons({ MelvoStore.refreshAsync(context) }, onCustom)
                }
                else -> ScanButtons({ MelvoStore.refreshAsync(context) }, onCustom)
            }

            // 音频过滤：切换后写入设置并静默重扫
            Text("扫描过滤规则", color = p.secondary, style = MvText.section, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp))
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(Dim.cardRadius)).background(p.surface)
                .border(1.dp, p.divider, RoundedCornerShape(Dim.cardRadius)).padding(horizontal = Dim.gap)) {
                SettingRow("不扫描 100KB 以下的音频", switch = {
                    MvSwitch(s.filterSize, {
                        // The setting is written before the quiet rescan so the rescan uses the
                        // new filter value.
                        MelvoStore.setFilter("size", it); MelvoStore.refreshQuiet(context)
                    })
                })
                Hair()
                SettingRow("不扫描 60 秒及以下的音频", switch = {
                    MvSwitch(s.filterDur, {
                        MelvoStore.setFilter("dur", it); MelvoStore.refreshQuiet(context)
                    })
                })
                // The keep-short-songs option only applies with the duration filter on, so it is
                // hidden otherwise. Its stored value is left as is while hidden.
                if (s.filterDur) {
                    Hair()
                    Row(
                        Modifier.fillMaxWidth().height(48.dp)
                            .clickable {
                                // Inverts the value from the settings read at this composition,
                                // then rescans with the new value.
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
                SettingRow("不扫描录音文件（amr）", switch = {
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
                        // The divider goes between rows only, never above the first one.
                        if (i > 0) Hair()
                        // A checked row means the directory is excluded, and it stays listed with
                        // count 0 after exclusion.
                        val isExcluded = dir in excluded.value
                        DirRow(
                            name = dir.substringAfterLast('/').ifBlank { dir },
                            path = dir,
                            count = count,
                            checked = isExcluded,
                        ) { toggleDir(dir, excluded, it) }
                    }
                }
            }

            // 裸文本链接（无底色 / 无框 / 无占位）
            Row(Modifier.fillMaxWidth().padding(top = 24.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Center) {
                Text("歌曲扫描不到？ ", color = p.secondary, style = MvText.meta)
                Text("了解原因", color = p.onSurface, style = MvText.meta.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.clickable(onClick = onHelp))
            }
        }
    }
}
