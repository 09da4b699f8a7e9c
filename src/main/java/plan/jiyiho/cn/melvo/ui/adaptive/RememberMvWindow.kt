package plan.jiyiho.cn.melvo.ui.adaptive

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration

/** 当前窗口的尺寸分级：宽度 <600dp 紧凑，<840dp 中等，其余展开（Material 窗口断点）。 */
@Composable
fun rememberMvWindow(): MvWindowInfo {
    val c = LocalConfiguration.current
    return remember(c.screenWidthDp, c.screenHeightDp, c.orientation) {
        val cls = when {
            c.screenWidthDp < 600 -> MvWindowClass.COMPACT
            c.screenWidthDp < 840 -> MvWindowClass.MEDIUM
            else -> MvWindowClass.EXPANDED
        }
        MvWindowInfo(c.screenWidthDp, c.screenHeightDp, cls, c.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }
}
