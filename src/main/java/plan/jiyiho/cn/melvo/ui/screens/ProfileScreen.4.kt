package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.components.MvSwitch
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

// ——— 播放与音效 ———
@Composable
fun PlaybackSoundScreen(onBack: () -> Unit, onOpenSound: () -> Unit, onOpenStyle: () -> Unit) {
    val P = LocalMelvoPalette.current
    val app by MelvoStore.state.collectAsState()
    // Collected as state so the row label and sheet checks redraw when the player changes repeat
    // or shuffle.
    val ps by PlayerController.state.collectAsState()
    var sheetOpen by remember { mutableStateOf(false) }

    SubScreen("播放与音效", onBack) {
        RowCard {
            // Repeat codes: 1 is list loop, 2 is single-track loop, and any other value shows as
            // no loop. Keep in step with the sheet's list.
            SettingRow("播放模式", value = {
                ValueText(when (ps.repeat) { 1 -> "列表循环"; 2 -> "单曲循环"; else -> "不循环" })
                Chevron()
            }, icon = MvIcons.Outlined.repeat, onClick = { sheetOpen = true })
            Hairline(); SettingRow("播放器样式", icon = MvIcons.Outlined.formatPaint, value = { Chevron() }, onClick = onOpenStyle)
            Hairline()
            SettingRow("音效与倍速", value = {
                ValueText(if (app.settings.eqOn) "已开启" else "已关闭"); Chevron()
            }, icon = MvIcons.Outlined.tune, onClick = onOpenSound)
            Hairline()
            SettingRow("智能过渡", icon = MvIcons.Outlined.graphicEq, value = {
                MvSwitch(app.settings.smartTransition) { MelvoStore.setSmartTransition(it) }
            })
        }
    }

    // 播放模式选择面板：repeat/shuffle 写入 PlayerController
    MvSheet(open = sheetOpen, onDismiss = { sheetOpen = false }) {
        Text("播放模式", color = P.secondary, style = MvText.section, modifier = Modifier.padding(top = Dim.gap, bottom = 6.dp))
        // The mode numbers here must match the label mapping on the play-mode row: 0 none, 1 list,
        // 2 single.
        listOf("不循环" to 0, "列表循环" to 1, "单曲循环" to 2).forEach { (name, mode) ->
            SheetChoice(name, MvIcons.Outlined.repeat, ps.repeat == mode) {
                // Picking a repeat mode closes the sheet.
                PlayerController.setRepeat(mode); sheetOpen = false
            }
        }
        // Shuffle flips the current player value and leaves the sheet open, so repeat and shuffle
        // can be set in one visit.
        SheetChoice("随机播放", MvIcons.Outlined.shuffle, ps.shuffle) { PlayerController.setShuffle(!ps.shuffle) }
        Spacer(Modifier.height(Dim.gap))
    }
}
