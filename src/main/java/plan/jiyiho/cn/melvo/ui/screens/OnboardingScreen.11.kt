package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

@Composable
private fun KaraokeLine(
    text: String,
    progress: Float,
    secondary: Boolean,
    modifier: Modifier = Modifier,
) {
    val p = LocalMelvoPalette.current
    val baseStyle = if (secondary) {
        TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
    } else {
        TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp, letterSpacing = 1.sp)
    }

    // Both texts share the same style, width and alpha so the overlay glyphs sit exactly on the
    // base glyphs.
    Box(modifier.fillMaxWidth()) {
        Text(
            text,
            style = baseStyle, color = p.secondary,
            modifier = Modifier.fillMaxWidth().graphicsLayer { alpha = if (secondary) 0.65f else 1f },
        )
        // Overlay drawn only across the revealed fraction of the width.
        Text(
            text,
            style = baseStyle, color = p.onSurface,
            modifier = Modifier.fillMaxWidth()
                .graphicsLayer { alpha = if (secondary) 0.65f else 1f }
                .drawWithContent {
                    // Progress is the revealed fraction of the width, not clamped. For example, a
                    // width of 300 px at 0.4 clips the overlay at 120 px, and values of 1 or more
                    // show it fully.
                    val revealed = size.width * progress
                    // The clip starts at the left edge, so the reveal grows left to right.
                    clipRect(right = revealed) { this@drawWithContent.drawContent() }
                },
        )
    }
}
