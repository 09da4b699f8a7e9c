package plan.jiyiho.cn.melvo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// A titled screen with a back button and a scrolling content column.
@Composable
private fun SubScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalMelvoPalette.current
    // System back runs the same onBack as the arrow button.
    BackHandler(onBack = onBack)
    // Background comes before the inset padding, so the palette color also fills behind the status
    // bar while the header starts below it.
    Column(Modifier.fillMaxSize().background(p.background).windowInsetsPadding(WindowInsets.statusBars)) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onBack, Modifier.align(Alignment.CenterStart))
            Text(title, style = MvText.title, color = p.onSurface, modifier = Modifier.align(Alignment.Center))
        }
        // weight(1f) gives this column only the height left under the header, so verticalScroll
        // gets a bounded height. Padding applied after verticalScroll sits inside the scrolled
        // content, so the margins scroll with it.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = Dim.margin).padding(top = 12.dp, bottom = Dim.gapLg), verticalArrangement = Arrangement.spacedBy(Dim.gap),
            content = content)
    }
}
