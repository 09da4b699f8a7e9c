/*
 * Derives layout values on every read from windowClass, plus isLandscape for padShell. The widthDp
 * and heightDp fields feed none of them.
 */
package plan.jiyiho.cn.melvo.ui.adaptive

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class MvWindowInfo(
    val widthDp: Int,
    val heightDp: Int,
    val windowClass: MvWindowClass,
    val isLandscape: Boolean,
) {
    /**
     * This is true only for an expanded window in landscape. An expanded portrait window still
     * gets wideContent.
     */
    val padShell: Boolean get() = windowClass == MvWindowClass.EXPANDED && isLandscape
    val wideContent: Boolean get() = windowClass == MvWindowClass.EXPANDED
    val listColumns: Int get() = if (wideContent) 2 else 1
    /**
     * For example, MEDIUM gives three grid columns but one list column.
     */
    val gridColumns: Int get() = when (windowClass) {
        MvWindowClass.EXPANDED -> 4
        MvWindowClass.MEDIUM -> 3
        MvWindowClass.COMPACT -> 2
    }
    val margin: Dp get() = if (wideContent) 32.dp else 20.dp
}
