package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons

/* ================================================================ *
 * P3 · 全屏歌词
 * ================================================================ */

@Composable
private fun LyricPage(
    visible: Boolean,
    modifier: Modifier,
    permGranted: Boolean,
    modeOn: Boolean,
    onPermRequest: () -> Unit,
    onModeChange: (Boolean) -> Unit,
) {
    val palette = LocalMelvoPalette.current
    val t = remember { Animatable(0f) }
    // The Unit key starts this loop once and cancels it only when the page leaves composition.
    // Snapping back to 0 restarts the 6 s cycle with both lines empty.
    LaunchedEffect(Unit) {
        t.snapTo(0f)
        while (true) {
            t.animateTo(1f, tween(6000, easing = LinearEasing)) // 6s 循环
            t.snapTo(0f)
        }
    }
    // 两行歌词在循环中各自的高亮进度
    val progA = ((t.value - 0.04f) / 0.36f).coerceIn(0f, 1f)
    // Line A fills over t 0.04–0.40 and line B over 0.46–0.88, so only one line is ever mid-fill.
    // Example: t = 0.67 (about 4 s) gives progB = 0.21 / 0.42 = 0.5, with progA held at 1.
    val progB = ((t.value - 0.46f) / 0.42f).coerceIn(0f, 1f)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Blobs()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 560.dp)
                .padding(horizontal = 28.dp)
                .padding(top = 70.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 封面
            Box(modifier.align(Alignment.CenterHorizontally), contentAlignment = Alignment.TopStart) {
                // The shadow is applied before the clip so that the rounded clip does not cut it
                // off. It is used only on light palettes.
                Box(
                    Modifier
                        .size(200.dp)
                        .rise(50, visible)
                        .then(
                            if (!palette.isDark) Modifier.shadow(18.dp, RoundedCornerShape(34.dp))
                            else Modifier,
                        )
                        .clip(RoundedCornerShape(34.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFF3E4A45), Color(0xFFA2ACA1)))),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(MvIcons.Outlined.libraryMusic, null, Modifier.size(68.dp), tint = Color(0xFFE9ECE8))
                }
            }
            Spacer(Modifier.height(40.dp))
            Text(
                "Created by Sample Studio",
                Modifier.rise(120, visible),
                style = TextStyle(palette.secondary, 11.5.sp, letterSpacing = 2.sp),
            )
            Spacer(Modifier.height(18.dp))
            KaraokeLine("风把旋律吹进了耳朵里", progA, false, Modifier.rise(200, visible))
            Spacer(Modifier.height(18.dp))
            KaraokeLine("下一页的歌单在等我", progB, true, Modifier.rise(280, visible))
            // This weighted spacer takes the leftover height, pinning the permission and mode rows
            // near the bottom.
            Spacer(Modifier.weight(1f))
            // The rise values keep climbing down the page, so each element lags the one above it.
            PermRow(permGranted, onPermRequest, Modifier.rise(360, visible))
            ModeRow(modeOn, onModeChange, Modifier.rise(440, visible))
            Spacer(Modifier.height(110.dp))
        }
    }
}
