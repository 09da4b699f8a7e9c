/*
 * Builds the two fixed MelvoPalette instances, light and dark, that LocalMelvoPalette hands down,
 * with Light as its default.
 */
package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.ui.graphics.Color

object MelvoPalettes {
    val Light = MelvoPalette(
        background = Color(0xFFF4F5F3), surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF292C29), secondary = Color(0xFF929891),
        divider = Color(0xFFE7E9E6), accent = Color(0xFF929B92),
        scrim = Color(0x59000000), isDark = false,
    )
    /**
     * The scrim alpha is 0x99 here and 0x59 in Light, so the dark overlay is more opaque; this
     * secondary equals Light's accent.
     */
    val Dark = MelvoPalette(
        background = Color(0xFF171917),
        surface = Color(0xFF222522),
        onSurface = Color(0xFFF1F2EF),
        secondary = Color(0xFF929B92),
        divider = Color(0xFF343834),
        accent = Color(0xFFA2ACA1),
        scrim = Color(0x99000000),
        isDark = true,
    )
}
