package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.ranges.coerceIn
import plan.jiyiho.cn.melvo.data.AppData
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.components.FLOW_MOTIONS
import plan.jiyiho.cn.melvo.ui.components.MvSwitch
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

/**
 * bgMode indexes this list directly, so callers must pass 0..2; index 2 is the flow mode that
 * unlocks the motion row.
 */
private val BG_MODES = listOf("关闭", "柔光封面", "流动封面")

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
    val mode = currentAppData(settings).settings.themeMode
    // Any themeMode other than 1 or 2, including unset values, is shown as following the system.
    ValueText(when (mode) { 1 -> "浅色模式"; 2 -> "深色模式"; else -> "跟随系统" })
    Chevron()
  }, { setThemeExpanded(themeExpanded, true) })
  Hairline()

  // 播放页动态背景：关闭 / 柔光封面 / 流动封面
  if (currentAppData(settings).settings.playerStyle == 0) {
    // These rows appear only when playerStyle is 0.
    SettingRow("播放页动态背景", null, MvIcons.Outlined.album, {
      ValueText(BG_MODES[bgMode]); Chevron()
    }, { setBgExpanded(bgExpanded, true) })
    Hairline()

    // 流动模式才有“流动动效”选项
    if (bgMode == 2) {
      SettingRow("流动动效", null, MvIcons.Outlined.blurOn, {
        // The stored motion is clamped before indexing, so a negative value shows the first label
        // and an oversized one the last, rather than throwing.
        ValueText(FLOW_MOTIONS[currentAppData(settings).settings.playerMotion.coerceIn(0, FLOW_MOTIONS.lastIndex)]); Chevron()
      }, { setMotionExpanded(motionExpanded, true) })
      Hairline()
    }
  }
  SettingRow("设置页氛围色", null, MvIcons.Outlined.blurOn, {
    MvSwitch(currentAppData(settings).settings.headerWash) { MelvoStore.setHeaderWash(it) }
  })
  Hairline()
  SettingRow("触感反馈", null, MvIcons.Outlined.vibration, {
    MvSwitch(currentAppData(settings).settings.haptics) { MelvoStore.setHaptics(it) }
  })
}
