package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.ui.unit.dp

/** 间距尺度 / 圆角 / 尺寸常量 */
object Dim {
    val Margin = 20.dp   // 页面左右边距
    val GapSm = 12.dp
    val Gap = 16.dp
    val GapLg = 20.dp

    val CardRadius = 16.dp
    val SheetRadius = 18.dp
    val CoverRadius = 12.dp
    val ChipRadius = 10.dp

    val Btn = 48.dp
    val PlayBtn = 60.dp
    val MiniH = 64.dp
    /**
     * MiniH and NavH are both 64.dp, so the two bars together take 128.dp.
     */
    val NavH = 64.dp
    val Icon = 22.dp
    val IconSm = 18.dp
    val RowH = 60.dp
    val Thumb = 40.dp
}
