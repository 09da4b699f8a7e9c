package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

private val EaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

/* ——— 0 · Brand ——— */

@Composable
private fun BrandPage(active: Boolean, drawnLanded: Boolean, modifier: Modifier) {
    val pal = LocalMelvoPalette.current
    val names = remember {
        listOf("予声" to "简体中文", "予聲" to "繁體中文", "멜보" to "한국어", "MELVO" to "ENGLISH · GLOBAL")
    }
    var ni by remember { mutableIntStateOf(0) }
    // The starting value is read only on first composition, so a mark that has already landed
    // shows fully inked without animating.
    val inked = remember { Animatable(if (drawnLanded) 1f else 0f) }
    // Restarts whenever active or drawnLanded changes, which cancels any run in flight.
    // drawnLanded wins and snaps to full. An inactive page waits, and an already-full mark is not
    // replayed. Otherwise the mark waits 300 ms, then animates from its current value over 1000
    // ms.
    LaunchedEffect(active, drawnLanded) {
        when {
            drawnLanded -> inked.snapTo(1f)
            !active -> {}
            inked.value >= 1f -> {}
            else -> {
                delay(300)
                inked.animateTo(1f, tween(1000, easing = EaseOut))
            }
        }
    }
    // —— 名字轮换：2.6s 一换 —— //
    LaunchedEffect(Unit) {
        delay(2600)
        while (true) {
            // Wraps through the four names, from index 3 back to 0.
            ni = (ni + 1) % names.size
            delay(2600)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .fillMaxSize()
                .widthIn(max = 560.dp)
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // —— 墨迹标记：WaveBg 铺在后面，InkMark 叠在上面 ——
            Box(Modifier.padding(bottom = 30.dp), contentAlignment = Alignment.Center) {
                WaveBg()
                // The caller's modifier wraps only the mark, not the whole page.
                Box(modifier, contentAlignment = Alignment.TopStart) {
                    InkMark(size = 86.dp, inked = inked.value)
                }
            }
            // —— 商标变形：首屏停在「予声」，随名字轮换 ——
            WordmarkMorph(names[ni].first, rise(Modifier, 120, active))
            Spacer(Modifier.height(10.dp))
            // —— 地域小字：随名字轮换淡入淡出 ——
            Box(rise(Modifier.height(16.dp), 200, active), contentAlignment = Alignment.TopStart) {
                AnimatedContent(
                    targetState = names[ni].second,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        fadeIn(tween(500, delayMillis = 120)) togetherWith fadeOut(tween(400))
                    },
                    contentAlignment = Alignment.Center,
                ) { s ->
                    Text(
                        s,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = pal.secondary,
                            fontSize = 12.sp,
                            letterSpacing = 6.sp,
                        ),
                    )
                }
            }
            Spacer(Modifier.height(38.dp))
            Text(
                "让每一段旋律，都有自己的位置",
                modifier = rise(Modifier, 300, active),
                style = TextStyle(
                    color = pal.onSurface.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    letterSpacing = 2.sp,
                ),
            )
        }
    }
}
