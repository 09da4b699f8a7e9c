package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

// Music data — online mode + song scan + history + data management.
@Composable
private fun ColumnScope.musicDataSettingsItems(
    onScan: () -> Unit,
    onNavigate: (String, String) -> Unit,
    state: State<AppData>,
    softwareModeOpen: MutableState<Boolean>,
    dataManagementOpen: MutableState<Boolean>,
) {
    // Icon and value text both follow settings.onlineMode. A click only raises softwareModeOpen,
    // so the mode changes elsewhere.
    SettingRow(
        label = "软件模式",
        icon = if (state.value.settings.onlineMode) MvIcons.Outlined.wifi else MvIcons.Outlined.wifiOff,
        trailing = { ValueText(if (state.value.settings.onlineMode) "在线" else "离线"); Chevron() },
        onClick = { softwareModeOpen.value = true },
    )
    Hairline()
    // While state.scanning is true, the trailing chevron becomes a status text, but the click
    // still calls onScan.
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
    // Shows the raw history list size, e.g. 12 entries gives "12 首".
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
