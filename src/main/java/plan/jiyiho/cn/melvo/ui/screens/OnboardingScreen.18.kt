package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.components.CoverWall
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.components.WallTile
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

/** 就绪页：封面墙 + 中心辐射光晕 + 「一切就绪」。 */
@Composable
private fun ReadyPage(z: Boolean, modifier: Modifier) {
    val p = LocalMelvoPalette.current
    val data = MelvoStore.state.collectAsState().value
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // 最多取 48 张封面；没有专辑时用 48 个占位格
    val albums = remember(data.albums) {
        // Real tiles all carry index 0, while placeholders are numbered 0 to 47.
        data.albums.take(48).map { WallTile(it.artUri, 0) }.ifEmpty {
            List(48) { i -> WallTile(null, i) }
        }
    }

    Box(Modifier.fillMaxSize().background(p.background)) {
        // 封面墙，高度为屏幕高度
        CoverWall(
            tiles = albums,
            heightDp = configuration.screenHeightDp.dp,
            modifier = Modifier.fillMaxWidth(),
            alpha = if (p.isDark) 0.60f else 0.40f,
        )

        // 中心辐射：panel 色从中心散开，逐渐变为透明
        val wPx = with(density) { configuration.screenWidthDp.dp.toPx() }
        // Sizes come from the screen configuration, not the measured Box. For example, at 400×800
        // px the center is at (200, 336) and the radius is (164 + 220) / 2 = 192 px.
        val hPx = with(density) { configuration.screenHeightDp.dp.toPx() }
        val panel = Color(if (p.isDark) 0xFF171917 else 0xFFF4F5F3)
        // The panel color fades from 0.92 to 0.50 alpha by 62% of the radius and is fully
        // transparent from 90% outward, so the edges of the wall stay visible.
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    0.00f to panel.copy(alpha = 0.92f),
                    0.62f to panel.copy(alpha = 0.50f),
                    0.90f to Color.Transparent,
                    center = Offset(wPx * 0.50f, hPx * 0.42f),
                    radius = (wPx * 0.41f + hPx * 0.275f) / 2f,
                )
            )
        )

        Column(
            Modifier.fillMaxSize().widthIn(max = 560.dp).padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The caller's modifier applies only to the mark, not to the whole page.
            Box(modifier) { InkMark(size = 86.dp) }
            Spacer(Modifier.height(22.dp))
            Text("MELVO", style = TextStyle(color = p.secondary, fontSize = 11.5.sp, letterSpacing = 3.sp),
                modifier = rise(Modifier, 120, z).padding(start = 3.dp))
            Spacer(Modifier.height(10.dp))
            Text("一切就绪", style = TextStyle(color = p.onSurface, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
                modifier = rise(Modifier, 120, z))
            Spacer(Modifier.height(14.dp))
            Text("接下来的时间，予声陪你。", style = TextStyle(color = p.secondary, fontSize = 15.sp),
                modifier = rise(Modifier, 200, z).padding(start = 7.dp))
            Spacer(Modifier.height(150.dp)) // 底部留白，让居中的内容整体上移
        }
    }
}
