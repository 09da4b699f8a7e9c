package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.components.FLOW_MOTIONS
import plan.jiyiho.cn.melvo.ui.components.MvChoiceSheet
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

/**
 * The list index is the stored playerBg value. Index 0 must stay the "off" entry, because curBg !=
 * 0 decides whether the motion row is shown.
 */
private val BG_MODES = listOf("关闭", "柔光封面", "流动封面")

/** Small inline text action inside an [RowCard] row. */
@Composable private fun RowAction(label: String, onClick: () -> Unit, danger: Boolean = false) {
    val p = LocalMelvoPalette.current
    Box(Modifier.padding(start = 6.dp).background(p.surface, RoundedCornerShape(10.dp))
        .border(1.dp, p.line, RoundedCornerShape(10.dp)).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 5.dp)) {
        Text(label, Tx.style(12, 700, if (danger) p.danger else p.text))
    }
}

/**
 * The three sheets sit outside SubScreen. Each is shown while its flag is true, and picking an
 * option both saves it and clears the flag.
 */
@Composable fun AppearanceScreen(onBack: () -> Unit) {
    val p = LocalMelvoPalette.current; val data by MelvoStore.state.collectAsState()
    var themeSheet by remember { mutableStateOf(false) }
    var bgSheet by remember { mutableStateOf(false) }
    var motionSheet by remember { mutableStateOf(false) }
    // Clamped so the BG_MODES lookup can't go out of range. For example, a stored 5 is treated as
    // 2 and a stored -1 as 0.
    val curBg = data.settings.playerBg.coerceIn(0, 2)
    SubScreen("外观", onBack) {
        RowCard {
            val p = LocalMelvoPalette.current
            Row(Modifier.fillMaxWidth().clickable { themeSheet = true }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.size(32.dp).background(p.surface, RoundedCornerShape(50)),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    IcSun(16.dp, p.muted)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) { Text("主题", Tx.style(14, 700, p.text)); Text("浅色、深色或跟随系统", Tx.style(11, color = p.muted)) }
                Text(when (data.settings.themeMode) { 1 -> "浅色"; 2 -> "深色"; else -> "跟随系统" }, Tx.style(12, 700, p.accent))
                Spacer(Modifier.width(4.dp)); IcChevron(14.dp, p.faint)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(p.lineSoft))
            Row(Modifier.fillMaxWidth().clickable { bgSheet = true }.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.size(32.dp).background(p.surface, RoundedCornerShape(50)),
                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    IcApp(16.dp, p.muted)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) { Text("播放页背景", Tx.style(14, 700, p.text)); Text("控制播放页封面背景的动态效果", Tx.style(11, color = p.muted)) }
                Text(BG_MODES[curBg], Tx.style(12, 700, p.accent))
                Spacer(Modifier.width(4.dp)); IcChevron(14.dp, p.faint)
            }
            // The motion row appears only while a cover background is on.
            if (curBg != 0) {
                Box(Modifier.fillMaxWidth().height(1.dp).background(p.lineSoft))
                Row(Modifier.fillMaxWidth().clickable { motionSheet = true }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.size(32.dp).background(p.surface, RoundedCornerShape(50)),
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                        IcPlay(16.dp, p.muted)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) { Text("流动动效", Tx.style(14, 700, p.text)); Text("选择封面流动效果，也可选“无”关闭", Tx.style(11, color = p.muted)) }
                    // Clamped the same way as the sheet's preselected index, so the label and the
                    // sheet agree even for an out-of-range stored value.
                    Text(FLOW_MOTIONS[data.settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex)], Tx.style(12, 700, p.accent))
                    Spacer(Modifier.width(4.dp)); IcChevron(14.dp, p.faint)
                }
            }
        }
    }
    // The sheet order differs from the stored values. themeMode 1 maps to index 0 and 2 maps to
    // index 1, and any other value, including 0, selects "follow system" at index 2.
    MvChoiceSheet("主题", listOf("浅色模式", "深色模式", "跟随系统"),
        when (data.settings.themeMode) { 1 -> 0; 2 -> 1; else -> 2 },
        { themeSheet = false }, themeSheet) { MelvoStore.setThemeMode(when (it) { 0 -> 1; 1 -> 2; else -> 0 }); themeSheet = false }
    MvChoiceSheet("播放页动态背景", BG_MODES, curBg,
        { bgSheet = false }, bgSheet) { MelvoStore.setPlayerBg(it); bgSheet = false }
    MvChoiceSheet("流动动效", FLOW_MOTIONS, data.settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex),
        { motionSheet = false }, motionSheet) { MelvoStore.setPlayerMotion(it); motionSheet = false }
}
