package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.MusicLibrary
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * Shows scan progress with a cancel control that calls MelvoStore.cancelScan().
 */
@Composable
private fun ScanProgressBlock(p: MusicLibrary.Progress) {
    val palette = LocalMelvoPalette.current
    // Animated fill fraction of the progress bar.
    val animPct by animateFloatAsState(
        targetValue = p.pct / 100f,
        animationSpec = tween(240),
        label = "scanPct",
    )
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // The text shows the raw percentage at once, while the bar eases toward it over 240 ms.
        Text("已扫描 ${p.pct}%，扫描到 ${p.found} 首歌曲", color = palette.onSurface, style = MvText.item)
        Box(
            modifier = Modifier
                .fillMaxWidth().height(3.dp).clip(CircleShape).background(palette.divider),
        ) {
            // The fill is drawn over the divider-coloured track at the animated fraction, so pct
            // 50 gives 0.5 and covers half the width.
            Box(Modifier.fillMaxWidth(animPct).height(3.dp).clip(CircleShape).background(palette.onSurface))
        }
        // removePrefix strips the shared-storage root only when the path starts with it; any other
        // path is shown whole. A blank remainder shows an ellipsis instead of an empty label.
        val pathTail = p.path.removePrefix("/storage/emulated/0/")
        Text(
            "正在扫描：${pathTail.ifBlank { "…" }}",
            color = palette.secondary, style = MvText.caption, maxLines = 1,
        )
        // Cancel button
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(CircleShape)
                .background(palette.surface)
                .border(1.dp, palette.divider, CircleShape)
                .clickable { MelvoStore.cancelScan() },
            contentAlignment = Alignment.Center,
        ) {
            Text("取消扫描", color = palette.onSurface, style = MvText.itemActive)
        }
    }
}

/**
 * A 1 dp full-width rule in the divider colour.
 */
@Composable private fun Hair() { val p = LocalMelvoPalette.current; Box(Modifier.fillMaxWidth().height(1.dp).background(p.divider)) }
