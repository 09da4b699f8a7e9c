package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.ui.unit.dp

/** 间距尺度 / 圆角 / 尺寸常量 */
object Dim {
    val margin = 20.dp   // 页面左右边距
    val gapSm = 12.dp
    val gap = 16.dp
    val gapLg = 20.dp

    val cardRadius = 16.dp
    val sheetRadius = 18.dp
    val coverRadius = 12.dp
    val chipRadius = 10.dp

    val btn = 48.dp
    val playBtn = 60.dp
    val miniH = 64.dp
    /**
     * miniH and navH are both 64.dp, so the two bars together take 128.dp.
     */
    val navH = 64.dp
    val icon = 22.dp
    val iconSm = 18.dp
    val rowH = 60.dp
    val thumb = 40.dp
}
