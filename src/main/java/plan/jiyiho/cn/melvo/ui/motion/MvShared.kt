/*
 * Runs a shared-element morph between two screens, where each element is keyed by a string id. The
 * mvSharedSrc and mvSharedDst modifiers report an element's window rect on every placement, and
 * they hide it while the current session holds its id. begin and beginReverse build a Session only
 * from rects that are still fresh. MvSharedFlightHost observes that session, waits until every
 * item has a start and a target, then draws each item's content while interpolating its rect, and
 * corner or scale, as prog runs from 0 to 1. Both the rect maps and the session are Compose state,
 * so reporting or starting a session recomposes the host.
 */
package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.lerp
import kotlinx.coroutines.delay
import kotlin.math.roundToInt
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

/**
 * 共享元素变形（"打开一张封面生长成页面"）。
 *
 * 做法：同一个 [Item.id] 在出发格和落点格各报一次矩形到全局 [MvShared]；过渡时整组格从
 * 源矩形渐变到落点矩形，圆角从 [Item.cornerFrom] 渐变到 [Item.cornerTo]，内容原样跟形。
 * 反向过渡沿落点格回退到源格。
 *
 * 只有 [NavMorph.enabled] 为 false 时才整组静默退化。封面统一走 [Kind.Cover]；标题用
 * [Kind.Text]。
 */
internal object MvShared {

    /** 宿主在根坐标系中的原点。 */
    internal var hostOrigin by mutableStateOf(Offset.Zero)

    // 出发格 / 落点格的矩形分开收集：前向按落点取、反向按出发取。时间戳用于丢弃陈旧矩形。
    private val srcRects = mutableStateMapOf<String, Rect>()
    /**
     * Time of the last source report from System.nanoTime. fresh consults it only after the
     * reporting node has detached.
     */
    private val srcAt = HashMap<String, Long>()
    private val dstRects = mutableStateMapOf<String, Rect>()
    private val dstAt = HashMap<String, Long>()
    /** The element each rect came from: while it is still placed, its last rect stays current. */
    private val srcNode = HashMap<String, LayoutCoordinates>()
    /**
     * Remembers the last node for each id, so that fresh can treat a still-attached element as
     * current no matter how old its timestamp is.
     */
    private val dstNode = HashMap<String, LayoutCoordinates>()
    /**
     * Rectangles of elements no longer placed, older than 400 ms (400,000,000 ns), are treated as
     * stale, so srcOf and dstOf return null for them.
     */
    private const val FRESH_NS = 400_000_000L

    /** 当前进行中的过渡；null 表示没有。 */
    var session: Session? by mutableStateOf(null)
        /**
         * Assigning a new session replaces any running one. end clears the field only for the same
         * instance.
         */
        private set

    internal fun report(id: String, dst: Boolean, node: LayoutCoordinates) {
        val now = System.nanoTime()
        // Stored in window coordinates. The flight host subtracts hostOrigin before drawing.
        val rect = node.boundsInWindow()
        if (dst) {
            dstRects[id] = rect; dstAt[id] = now; dstNode[id] = node
        } else {
            srcRects[id] = rect; srcAt[id] = now; srcNode[id] = node
        }
    }

    /**
     * An id that was never reported has no timestamp and counts as stale. An element still placed
     * reports every move, so its rect stays fresh; once it is gone, the rect ages out. System.nanoTime
     * is monotonic, so wall-clock changes do not affect freshness.
     */
    private fun fresh(at: Long?, node: LayoutCoordinates?) = node?.isAttached == true || at != null && System.nanoTime() - at < FRESH_NS
    /**
     * Returns null if the id was never reported or its rect has gone stale. dstOf below follows
     * the same rule.
     */
    internal fun srcOf(id: String): Rect? = srcRects[id]?.takeIf { fresh(srcAt[id], srcNode[id]) }
    internal fun dstOf(id: String): Rect? = dstRects[id]?.takeIf { fresh(dstAt[id], dstNode[id]) }

    /** 此 [id] 是否参与**当前**过渡（落点格据此让出绘制，避免与浮层重影）。 */
    fun held(id: String): Boolean = session?.ids?.contains(id) == true

    /**
     * 以 [items] 中已测出新鲜源矩形的格开启一次前向过渡；一个都没有则不开启。
     * 参与的格会被记下，供 [beginReverse] 使用。
     */
    fun begin(vararg items: Item) {
        // Starts nothing when morphing is disabled or there are no items, so the caller just
        // navigates.
        if (!NavMorph.enabled || items.isEmpty()) return
        val started = LinkedHashMap<String, Rect>()
        // Example: with items A and B where only A has a fresh source, started holds only A.
        for (item in items) srcOf(item.id)?.let { started[item.id] = it }
        if (started.isEmpty()) return                   // 无可源格 → 只导航
        // filter keeps the caller's order, so overlay drawing order follows the order the items
        // were passed in.
        val list = items.filter { it.id in started }
        // Overwritten only when a forward session actually starts. beginReverse replays this list.
        lastItems = list
        session = Session(list, forward = true, starts = started, fallback = emptyMap())
    }

    /** 按前向记下的 [lastItems] 开启一次反向过渡；落点矩形未全部就绪则不开启。 */
    fun beginReverse() {
        val items = lastItems
        if (!NavMorph.enabled || items.isEmpty()) return
        val ends = LinkedHashMap<String, Rect>()
        for (item in items) dstOf(item.id)?.let { ends[item.id] = it }
        // Every remembered item needs a fresh destination. With two items and one destination
        // rect, no reverse starts.
        if (ends.isEmpty() || ends.size < items.size) return   // 落点未就绪/未全在 → 不开启
        val starts = LinkedHashMap<String, Rect>()
        // Reads srcRects without the freshness check, so the last known source rect can serve as a
        // fallback target after the source screen has gone.
        for (item in items) srcRects[item.id]?.let { starts[item.id] = it }
        val list = items.filter { it.id in ends }
        // A reverse session starts from the destination rects, and target then resolves through
        // srcOf or this fallback.
        session = Session(list, forward = false, starts = ends, fallback = starts)
    }

    internal fun end(session: Session) {
        // The identity check stops a superseded session's effect from clearing a newer session.
        if (this.session === session) this.session = null
    }

    private var lastItems: List<Item> = emptyList()

    /** 一组同步过渡。[prog] 为过渡进度，从 0 开始。 */
    class Session(val items: List<Item>, val forward: Boolean,
                  internal val starts: Map<String, Rect>, internal val fallback: Map<String, Rect>) {
        // Each session gets its own Animatable, and the host reads its value during composition to
        // place every item.
        val prog = Animatable(0f)
        // Looked up from every shared element's graphicsLayer to decide whether it is hidden.
        internal val ids: Set<String> = items.map { it.id }.toSet()
        /** 该格的目标矩形：正向=落点、反向=源；没有新鲜矩形时回 [fallback]。 */
        fun target(id: String): Rect? = (if (forward) dstOf(id) else srcOf(id)) ?: fallback[id]
    }

    /** 一格：封面图生长 / 文字就地渐变。[id] 是统一格键（见 [playlistCover] 等）。 */
    data class Item(
        val id: String,
        val kind: Kind,
        val cornerFrom: Dp,
        val cornerTo: Dp,
        val content: @Composable (cornerDp: Dp) -> Unit,
    )

    enum class Kind { Cover, Text }

    /** 封面格：渐变圆角（[cornerFrom]=出发角、[cornerTo]=落点角）。 */
    fun cover(id: String, cornerFrom: Dp, cornerTo: Dp, content: @Composable (cornerDp: Dp) -> Unit) =
        Item(id, Kind.Cover, cornerFrom, cornerTo, content)

    /** 文字格：圆角恒为 0，内容不使用圆角参数。 */
    fun text(id: String, content: @Composable () -> Unit) =
        Item(id, Kind.Text, 0.dp, 0.dp) { content() }

    // 统一格键：出发格与落点格用同一形（`pl|al|ar/<id>/cover|title`）配对。
    fun playlistCover(playlistId: String) = "pl/$playlistId/cover"
    fun playlistTitle(playlistId: String) = "pl/$playlistId/title"
    fun albumCover(albumId: String) = "al/$albumId/cover"
    fun albumTitle(albumId: String) = "al/$albumId/title"
    fun artistCover(artistName: String) = "ar/$artistName/cover"
    fun artistTitle(artistName: String) = "ar/$artistName/title"
}

/**
 * 跨页共享元素「飞行物」：每个共享元素有 `src`（源）与 `dst`（终点）两个 modifier，
 * 各自登记窗口位置；飞行层在两者之间按进度插值绘制，飞行期间两端原物隐藏。
 */

/** 共享源：登记窗口位置，飞行中隐藏。 */
fun Modifier.mvSharedSrc(id: String): Modifier = this
    .onGloballyPositioned { MvShared.report(id, dst = false, it) }
    .graphicsLayer { alpha = if (MvShared.held(id)) 0f else 1f }

/** 共享终点：登记窗口位置，飞行中隐藏。 */
fun Modifier.mvSharedDst(id: String): Modifier = this
    .onGloballyPositioned { MvShared.report(id, dst = true, it) }
    .graphicsLayer { alpha = if (MvShared.held(id)) 0f else 1f }

/**
 * Interpolates each edge linearly. With left 0 moving to 100 at f = 0.5, the result's left is 50.
 */
private fun mvLerpRect(a: Rect, b: Rect, f: Float): Rect = Rect(
    a.left + (b.left - a.left) * f,
    a.top + (b.top - a.top) * f,
    a.right + (b.right - a.right) * f,
    a.bottom + (b.bottom - a.bottom) * f
)

/**
 * 飞行层：将源/终点 Rect 由窗口坐标换算到本层坐标，按进度插值绘制共享元素。
 */
@Composable
fun MvSharedFlightHost() {
    val d = LocalDensity.current
    // 根内容原点逐帧报，窗口→根内容换算用它。
    Box(
        Modifier.fillMaxSize()
            .onGloballyPositioned { MvShared.hostOrigin = it.positionInWindow() }
    ) {
        // Reading session here subscribes the host to it. A new session recomposes the host and
        // restarts the keyed LaunchedEffect.
        MvShared.session?.let { s ->
            // **两侧均须有位置**才推进；在预算内没等到就安静放弃。
            LaunchedEffect(s) {
                var waitNs = 0L
                var last = 0L
                // Rechecks once per frame until every item has both a start rect and a target
                // rect.
                while (s.items.any { it.id !in s.starts || s.target(it.id) == null }) {
                    // The first frame only records its timestamp. Later frames add their delta, so
                    // waitNs counts real elapsed frame time.
                    withFrameNanos { t -> if (last > 0) waitNs += t - last; last = t }
                    if (waitNs > 400_000_000L) {
                        // Giving up ends the session, so held turns false and both ends become
                        // visible again with no flight.
                        MvShared.end(s); return@LaunchedEffect
                    }
                }
                // Resets progress to 0 before the 370 ms tween.
                s.prog.snapTo(0f)
                s.prog.animateTo(1f, tween(370, easing = MvMotion.enter))
                // **停留**一会再结束。
                delay(160)
                // Ends the session, clearing held so both real elements reappear.
                MvShared.end(s)
            }

            // Clamped so the interpolation never extrapolates beyond the two rects.
            val p = s.prog.value.coerceIn(0f, 1f)
            val origin = MvShared.hostOrigin
            s.items.forEach { item ->
                val fromW = s.starts[item.id] ?: return@forEach
                // Re-read on every recomposition, so a destination that moves mid-flight is
                // followed.
                val toW = s.target(item.id) ?: return@forEach
                // Converts window coordinates into the host box's coordinates.
                val from = fromW.translate(-origin)
                val to = toW.translate(-origin)
                // Skips the item if either rect is under 1 px wide or high.
                if (from.width < 1f || from.height < 1f || to.width < 1f || to.height < 1f) return@forEach
                val r = mvLerpRect(from, to, p)
                if (r.width < 1f || r.height < 1f) return@forEach
                when (item.kind) {
                    MvShared.Kind.Cover -> {
                        // Interpolates the corner radius in dp, moving from the source radius to
                        // the destination radius.
                        val corner = lerp(item.cornerFrom, item.cornerTo, p)
                        with(d) {
                            // The offset is rounded to whole pixels, and the pixel size is
                            // converted to dp through the current density.
                            Box(
                                Modifier.offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }
                                    .size(r.width.toDp(), r.height.toDp())
                                    .clip(RoundedCornerShape(corner))
                            ) { item.content(corner) }
                        }
                    }
                    // Text：按框高比例缩放、变换原点钉左上。
                    MvShared.Kind.Text -> {
                        // The text box is laid out at its final size and scaled by the current
                        // height relative to the final height. Example: a height growing from 20
                        // to 40 is 30 at p = 0.5, giving a scale of 0.75.
                        val scale = (r.height / to.height).coerceIn(0.2f, 3f)
                        with(d) {
                            Box(
                                Modifier.offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }
                                    .size(to.width.toDp(), to.height.toDp())
                                    .graphicsLayer {
                                        scaleX = scale; scaleY = scale
                                        // Pinning the transform origin to the top-left keeps the
                                        // scaled box anchored at r.left and r.top.
                                        transformOrigin = TransformOrigin(0f, 0f)
                                    }
                            ) { item.content(0.dp) }
                        }
                    }
                }
            }
        }
    }
}
