package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

@Composable
fun rememberMorphAnchor(): MorphAnchor {
    val state = remember { mutableStateOf<Rect?>(null) }
    return remember { MorphAnchor(state) }
}

/** Shows [content] clipped to a rounded rect whose corner radius animates while the
 *  entry is armed for a morph or being dismissed; otherwise shows it unchanged. */
@Composable
fun NavMorphPage(
    entryId: String,
    content: @Composable () -> Unit,
) {
    val exiting = NavMorph.exitEntry == entryId
    // Morph when this entry is armed with a source rect, or when it is the one being
    // dismissed. Otherwise the content is shown as is.
    val morph = (NavMorph.enabled && NavMorph.hasRect(entryId)) || exiting
    if (!morph) {
        content()
        return
    }

    val p = LocalMelvoPalette.current
    // Reveal starts fully rounded so the entry animates the corners down to square over 280ms.
    val reveal = remember { Animatable(1f) }
    // Keyed on exiting, so a dismiss cancels a running entry animation and rounds the corners back
    // from wherever it stopped.
    LaunchedEffect(exiting) {
        if (exiting) {
            // Reveal starts at 1, so a page that begins already exiting keeps its full corners and
            // skips the animation.
            if (reveal.value < 1f) reveal.animateTo(1f, tween(180, easing = MvMotion.exit))
        } else {
            reveal.animateTo(0f, tween(280, easing = MvMotion.enter))
        }
    }
    // Reveal maps 1 to 24dp corners and 0 to square corners, so 0.5 gives 12dp.
    val shape = RoundedCornerShape((reveal.value * 24).dp)
    Box(
        Modifier
            .fillMaxSize()
            .clip(shape)
            .background(p.background),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
