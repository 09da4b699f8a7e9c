/*
 * Draws a full-screen splash on the palette background, with an ink mark, a title and a subtitle
 * centred in a column that fades and then grows in once, when first shown. The caller can hide the
 * mark and title while keeping their space, dim the other text through contentAlpha, and receive
 * the window bounds of the mark and title as layout places them.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * 启动页：纯背景，淡入。
 *
 * [hideHero] 为 true 时不绘制墨印（保留占位）并隐藏标题；
 * [onMarkBounds] / [onTitleBounds] 回报墨印与标题在窗口中的位置。
 */
@Composable
fun SplashScreen(
    hideHero: Boolean = false,
    contentAlpha: Float = 1f,
    onMarkBounds: (Rect) -> Unit = {},
    onTitleBounds: (Rect) -> Unit = {},
) {
    val p = LocalMelvoPalette.current
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.94f) }
    // Keyed on Unit, so it runs once per entry into composition. The two animations run in
    // sequence: the fade takes 180 ms, and only then does the scale go from 0.94 to 1 over another
    // 180 ms, about 360 ms in all.
    LaunchedEffect(Unit) {
        alpha.animateTo(1f, tween(180))
        scale.animateTo(1f, tween(180))
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .alpha(alpha.value)
                .scale(scale.value),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            if (!hideHero) {
                InkMark(
                    size = 84.dp,
                    modifier = Modifier.onGloballyPositioned { onMarkBounds(it.boundsInWindow()) },
                )
            } else {
                // Holds the mark's 84 dp so the title below stays at the same place whether or not
                // the mark is drawn.
                Spacer(Modifier.height(84.dp))
            }
            Spacer(Modifier.height(22.dp))
            // The bounds callback sits before alpha, so the title's rectangle is still reported
            // when hideHero makes it invisible.
            Box(
                Modifier
                    .onGloballyPositioned { onTitleBounds(it.boundsInWindow()) }
                    .alpha(if (hideHero) 0f else contentAlpha)
            ) {
                Text("予声", color = p.onSurface, style = MvText.hero.copy(fontSize = 26.sp))
            }
            Spacer(Modifier.height(8.dp))
            // Unlike the title, the subtitle ignores hideHero and follows contentAlpha alone.
            Box(Modifier.alpha(contentAlpha)) {
                Text("让每一段旋律，都有自己的位置", color = p.secondary, style = MvText.heroSub)
            }
        }
    }
}
