package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
fun MvDialogTitle(text: String) {
    // Reading the palette here recomposes the title whenever a different palette is provided.
    val p = LocalMelvoPalette.current
    Text(text = text, style = MvText.title, color = p.onSurface)
}

@Composable
fun MvDialogBody(text: String) {
    val p = LocalMelvoPalette.current
    // The explicit lineHeight takes precedence over any line height set by MvText.meta.
    Text(text = text, lineHeight = 18.sp, style = MvText.meta, color = p.secondary)
}
