package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.ui.graphics.Color

/** 壳层静态色（亮/暗两套调色板）；经 LocalMelvoPalette 下发 */
data class MelvoPalette(
    val background: Color,
    val surface: Color,
    val onSurface: Color,
    val secondary: Color,
    val divider: Color,
    val accent: Color,
    val scrim: Color,
    val isDark: Boolean,
)
