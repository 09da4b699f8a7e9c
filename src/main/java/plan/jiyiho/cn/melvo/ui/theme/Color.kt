package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** 调色板下发通道；默认亮色 */
val LocalMelvoPalette = staticCompositionLocalOf { MelvoPalettes.Light }
