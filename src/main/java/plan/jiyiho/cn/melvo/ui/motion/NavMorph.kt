package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * 命中格的矩形记录：单槽 `(entryId, rect)`，由 [attach] 写入、[rectFor] 读取。
 */
internal object NavMorph {

    /** 单槽 `(entryId, rect)`。 */
    private var slotEntry: String? = null
    /**
     * Not snapshot state, so reading it through rectFor does not recompose when it changes.
     */
    private var slotRect: Rect? = null

    /** 出发矩形（根坐标系）。 */
    var origin: Rect? = null

    /** 总开关（默认开）：false 时不做变形过渡。 */
    var enabled: Boolean by mutableStateOf(true)
        internal set

    /** 容器尺寸。 */
    var containerSize: IntSize by mutableStateOf(IntSize.Zero)
        internal set

    /** 退出中的条目 entryId；null = 无。 */
    var exitEntry: String? by mutableStateOf(null)
        internal set

    /** 记一格矩形（根坐标系），覆盖之前的槽位。 */
    fun attach(entryId: String, rect: Rect) {
        // Only one slot exists, so attaching a different entry discards the previous entry's rect.
        slotEntry = entryId; slotRect = rect
    }

    /** [entryId] 的已记矩形；总开关关闭或槽位不是该条目时为 null。 */
    fun rectFor(entryId: String): Rect? =
        if (enabled && slotEntry == entryId) slotRect else null
    /** [entryId] 是否有可用矩形。 */
    fun hasRect(entryId: String): Boolean = rectFor(entryId) != null

}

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
