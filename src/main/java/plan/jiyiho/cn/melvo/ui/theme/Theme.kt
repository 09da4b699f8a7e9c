/*
 * Picks light or dark from the mode or the system setting, then eases each palette color toward
 * that set. The same animated palette is provided through LocalMelvoPalette and turned into the
 * Material3 color scheme, so custom tokens and Material components change together.
 */
package plan.jiyiho.cn.melvo.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** Eases every palette token on theme switch, so the change is soft rather than a hard cut. */
@Composable
private fun animated(p: MelvoPalette): MelvoPalette {
    // One 240 ms tween is shared by all seven color animations, so they finish together.
    val spec = tween<Color>(240, easing = MvMotion.standard)
    // isDark is copied, not animated, so it flips at once and scheme() swaps builders while the
    // colors are still easing.
    return MelvoPalette(
        background = animateColorAsState(p.background, spec, label = "palBackground").value,
        surface = animateColorAsState(p.surface, spec, label = "palSurface").value,
        onSurface = animateColorAsState(p.onSurface, spec, label = "palOnSurface").value,
        secondary = animateColorAsState(p.secondary, spec, label = "palSecondary").value,
        divider = animateColorAsState(p.divider, spec, label = "palDivider").value,
        accent = animateColorAsState(p.accent, spec, label = "palAccent").value,
        scrim = animateColorAsState(p.scrim, spec, label = "palScrim").value,
        isDark = p.isDark,
    )
}

/** Maps the palette onto a Material3 scheme. */
private fun scheme(p: MelvoPalette): ColorScheme = if (p.isDark) {
    // onPrimary, scrim and error are fixed for each mode, so they jump instead of easing.
    darkColorScheme(
        primary = p.accent,
        onPrimary = Color(0xFF171917),
        background = p.background,
        onBackground = p.onSurface,
        surface = p.surface,
        onSurface = p.onSurface,
        surfaceVariant = p.surface,
        onSurfaceVariant = p.secondary,
        outline = p.divider,
        outlineVariant = p.divider,
        scrim = Color(0x99000000),
        error = Color(0xFFC97A6D),
    )
} else {
    lightColorScheme(
        primary = p.accent,
        onPrimary = Color(0xFFFFFFFF),
        background = p.background,
        onBackground = p.onSurface,
        surface = p.surface,
        onSurface = p.onSurface,
        surfaceVariant = p.surface,
        onSurfaceVariant = p.secondary,
        outline = p.divider,
        outlineVariant = p.divider,
        scrim = Color(0x59000000),
        error = Color(0xFFB3564B),
    )
}

/** Theme mode: 1 forces light, 2 forces dark, anything else follows the system. */
@Composable
fun MelvoTheme(themeMode: Int = 0, content: @Composable () -> Unit) {
    // For example, mode 0 or 3 falls through to the system check, and only 1 and 2 override it.
    val dark = when (themeMode) {
        1 -> false
        2 -> true
        else -> isSystemInDarkTheme()
    }
    // animateColorAsState keeps its state by call position, so animated() is called here on every
    // composition without a condition.
    val palette = animated(if (dark) MelvoPalettes.Dark else MelvoPalettes.Light)
    CompositionLocalProvider(LocalMelvoPalette provides palette) {
        // scheme() runs on each recomposition, so during a switch the Material scheme is rebuilt
        // for every animated frame.
        MaterialTheme(colorScheme = scheme(palette), content = content)
    }
}
