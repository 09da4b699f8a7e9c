/*
 * Builds two pieces of screen chrome: a 76dp side rail with a logo, a draggable capsule tab picker
 * and a search button, and a bottom dock with the current song, transport buttons and a tappable
 * progress line. PadRail turns tab routes into an index for MvLensRail and turns the picked index
 * back into a route for onTab. MvLensRail takes raw pointer events from pickByDragVertical and
 * turns them into a sliding highlight capsule, haptic ticks and a commit on lift. PadDock reads
 * player state from PlayerController.state and song data from MelvoStore. Its transport taps go
 * straight to PlayerController, while open, queue, EQ and seek go to the caller's callbacks.
 */
package plan.jiyiho.cn.melvo.ui.adaptive

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.TabItem as PadTab
import plan.jiyiho.cn.melvo.ui.components.PlayPauseMorph
import plan.jiyiho.cn.melvo.ui.components.rememberCoverAccent
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText
import kotlin.math.abs

/**
 * Pad chrome: a side rail whose tabs are picked through a capsule "lens",
 * and a bottom dock with the now-playing song, transport and progress.
 */

/** Side rail: logo, the lens tab picker and a search button at the bottom. */
@Composable
fun PadRail(
    tabs: List<PadTab>,
    current: String?,
    onTab: (String) -> Unit,
    onSearch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The palette is read once here and shared by the logo, the tile colours and the search icon.
    val c = LocalMelvoPalette.current
    Column(
        modifier
            .fillMaxHeight()
            .width(76.dp)
            .background(c.surface),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(14.dp))
        // Logo block: a 30dp rounded square with an initial, above a small caption kept to one
        // line.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(9.dp)).background(c.onSurface),
                contentAlignment = Alignment.Center,
            ) {
                Text("M", color = c.background, fontSize = 17.sp, fontWeight = FontWeight.W800)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "MELVO", color = c.secondary, fontSize = 8.sp, fontWeight = FontWeight.W700,
                letterSpacing = 0.5.sp, maxLines = 1,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Unknown routes fall back to the first tab.
        val selected = tabs.indexOfFirst { it.route == current }.coerceAtLeast(0)
        // The lens works only with indices; the lambda turns a picked index back into its route,
        // so onTab always gets a route from the tabs list.
        MvLensRail(
            tabs.size,
            selected,
            Modifier.padding(horizontal = 8.dp),
            { onTab(tabs[it].route) },
        ) { isSelected, index ->
            val tab = tabs[index]
            // isSelected follows the lens's highlighted slot, so this colour fades over 160ms
            // while the finger drags, before any tab is committed.
            val fg by animateColorAsState(
                if (isSelected) c.onSurface else c.secondary,
                tween(160),
                label = "railFg",
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(tab.icon, tab.label, Modifier.size(20.dp), tint = fg)
                Spacer(Modifier.height(4.dp))
                Text(tab.label, color = fg, fontSize = 10.sp, maxLines = 1)
            }
        }
        // The weighted spacer takes all leftover height, which pins the search button to the
        // bottom of the rail.
        Spacer(Modifier.weight(1f))
        // The clip comes before clickable, so the press ripple is clipped to the 12dp rounded
        // square.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onSearch),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.Search, "\u641c\u7d22", Modifier.size(20.dp), tint = c.secondary)
        }
        Spacer(Modifier.height(12.dp))
    }
}

/** Bottom dock for the current song; shows nothing while no song is loaded. */
@Composable
fun PadDock(
    modifier: Modifier = Modifier,
    visible: Boolean = false,
    onBounds: (Rect) -> Unit = {},
    onOpen: () -> Unit,
    onQueue: () -> Unit,
    onEq: () -> Unit,
    onSeek: (Float) -> Unit = {},
) {
    val c = LocalMelvoPalette.current
    // Collecting the StateFlow recomposes the dock on every player update, including each position
    // change.
    val ps by PlayerController.state.collectAsState()
    // The elvis return covers both a null songId and a song the store cannot find, so the dock
    // emits nothing until a song resolves.
    val song = ps.songId?.let { MelvoStore.song(it) } ?: return
    val album = MelvoStore.albumOf(song)
    // The accent colour taken from the album cover tints the filled part of the progress line and
    // its knob.
    val accent = rememberCoverAccent(album)

    // Spring-progress: the dock thumb tracks the engine's posSec, not a tween.
    val fraction = if (song.durSec > 0f) (ps.posSec / song.durSec).coerceIn(0f, 1f) else 0f
    // The fraction is position over duration, clamped to 0..1. For example, posSec 30 of durSec
    // 120 gives 0.25. A zero duration gives 0 instead of dividing by zero. The spring smooths the
    // jumps between position updates.
    val animatedFraction by animateFloatAsState(
        fraction,
        spring(Spring.DampingRatioNoBouncy, 1400f), // Standard spring — no bounce
        label = "padDockFrac",
    )

    Column(
        modifier
            .fillMaxWidth()
            .background(c.surface),
    ) {
        // A 1dp rule along the top edge separates the dock from the content above.
        Box(Modifier.height(1.dp).fillMaxWidth().background(c.divider)) // Divider
        Row(
            Modifier.fillMaxWidth().height(78.dp).padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Region A — cover and title open the now-playing view; the cover reports its bounds.
            Box(
                Modifier
                    .onGloballyPositioned { onBounds(it.boundsInWindow()) }
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onOpen),
            ) {
                // Cover draws the album art at 48dp with 10dp corners; the wrapper clip above
                // matches those corners so the ripple fits.
                Cover(album, Modifier.size(48.dp), 10.dp)
            }
            Spacer(Modifier.width(12.dp))
            // The fixed 150dp width keeps long titles from pushing the transport row; both text
            // lines ellipsize instead of wrapping.
            Column(Modifier.width(150.dp).clickable(onClick = onOpen)) {
                Text(song.name, color = c.onSurface, style = MvText.item,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(MelvoStore.artistOf(song), color = c.secondary, style = MvText.meta,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(20.dp))
            // Region B — transport (shuffle · prev · play · next · repeat).
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The shuffle icon uses the active tint whenever the player reports shuffle on.
                DockIcon(MvIcons.Outlined.shuffle, ps.shuffle) { PlayerController.toggleShuffle() }
                DockIcon(MvIcons.Outlined.skipPrevious, false) { PlayerController.prev() }
                // The play button is a 44dp filled circle in the text colour, with its glyph in
                // the background colour for contrast.
                Box(
                    Modifier.size(44.dp).clip(CircleShape).background(c.onSurface)
                        .clickable { PlayerController.togglePlay() },
                    contentAlignment = Alignment.Center,
                ) {
                    PlayPauseMorph(ps.playing, c.background, Modifier.size(22.dp))
                }
                DockIcon(MvIcons.Outlined.skipNext, false) { PlayerController.next() }
                // A repeat value of 0 shows the outlined repeat icon in the inactive tint. Any
                // other value shows the filled repeat-one icon, tinted active.
                DockIcon(
                    if (ps.repeat == 0) MvIcons.Outlined.repeat else MvIcons.Filled.repeatOne,
                    ps.repeat != 0,
                ) { PlayerController.cycleRepeat() }
            }
            // Region C — progress; tapping the track seeks.
            Spacer(Modifier.width(24.dp))
            // This row takes all remaining width, so the progress line stretches or shrinks with
            // the dock.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Text(fmtSec(ps.posSec), color = c.secondary, fontSize = 10.sp)
                // The pointerInput is keyed on the duration and onSeek, so the tap detector
                // restarts and uses fresh values when either one changes.
                Box(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp)
                        .height(22.dp)
                        .pointerInput(song.durSec, onSeek) {
                            // A tap's x over the track width gives a fraction, scaled to seconds.
                            // For example, x 100 on a 400px track with durSec 240 gives
                            // onSeek(60).
                            detectTapGestures { tap ->
                                onSeek((tap.x / size.width).coerceIn(0f, 1f) * song.durSec)
                            }
                        },
                ) {
                    // The full track is drawn in the divider colour, then the played part and a
                    // 6px knob in the accent at the animated fraction. Stroke and radius are in
                    // pixels, not dp.
                    Canvas(Modifier.fillMaxSize()) {
                        val cy = size.height / 2f
                        drawLine(c.divider, Offset(0f, cy), Offset(size.width, cy), strokeWidth = 3f)
                        drawLine(accent, Offset(0f, cy), Offset(size.width * animatedFraction, cy), strokeWidth = 3f)
                        drawCircle(accent, radius = 6f, center = Offset(size.width * animatedFraction, cy))
                    }
                }
                Text(fmtSec(song.durSec.toFloat()), color = c.secondary, fontSize = 10.sp)
            }
            Spacer(Modifier.width(20.dp))
            // Region D — queue + EQ.
            Box(Modifier.width(1.dp).height(30.dp).background(c.divider)) // Hairline
            Spacer(Modifier.width(12.dp))
            // Queue and EQ are never shown as active; they only forward taps to the caller.
            DockIcon(MvIcons.Outlined.queueMusic, false, onQueue)
            DockIcon(MvIcons.Outlined.graphicEq, false, onEq)
        }
    }
}

/**
 * A 38dp rounded touch target holding an 18dp icon. The active flag only switches the tint, and
 * the icon has no content description.
 */
@Composable
private fun DockIcon(icon: ImageVector, active: Boolean, onClick: () -> Unit) {
    val c = LocalMelvoPalette.current
    Box(
        Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = if (active) c.onSurface else c.secondary)
    }
}

/**
 * Truncates to whole seconds and clamps negatives to 0, then formats as m:ss with minutes
 * uncapped. For example, 125.7 gives "2:05" and 3725 gives "62:05".
 */
private fun fmtSec(s: Float): String {
    val t = s.toInt().coerceAtLeast(0)
    return "${t / 60}:" + (t % 60).toString().padStart(2, '0')
}

/**
 * The lens: a vertical capsule picker over [size] slots, with a selected-slot
 * capsule behind the tiles. Dragging moves the capsule and fires a soft tick per
 * slot; releasing on another slot commits it with a full tick. Press-scale springs
 * while held.
 */
@Composable
private fun MvLensRail(
    size: Int,
    selected: Int,
    modifier: Modifier = Modifier,
    onSelect: (index: Int) -> Unit,
    content: @Composable (isSelected: Boolean, index: Int) -> Unit,
) {
    val c = LocalMelvoPalette.current
    val density = LocalDensity.current
    // Two haptic lambdas: the full tick marks a committed tab switch, the soft tick marks each
    // slot crossed while dragging.
    val tick = rememberTick()
    val softTick = rememberSoftTick()
    // The outer capsule is fixed at 60 by 236dp, with a scrim-coloured shadow, an 82% opaque fill
    // and a circle clip for the content.
    Box(
        modifier
            .width(60.dp)
            .height(236.dp)
            .shadow(18.dp, CircleShape, ambientColor = c.scrim, spotColor = c.scrim)
            .background(c.surface.copy(alpha = 0.82f), CircleShape) // The lens fill
            .clip(CircleShape),
        contentAlignment = Alignment.TopStart,
    ) {
        // Slot maths uses the size inside the 5dp inset, so the capsule and the tiles share one
        // coordinate space.
        BoxWithConstraints(Modifier.fillMaxSize().padding(5.dp)) {
            // Slot height is the inner height minus the 2dp gaps, split evenly. For example, 226dp
            // with 4 slots gives (226 − 6) / 4 = 55dp, which matches the weighted Column below.
            val slotH = (maxHeight - 2.dp * (size - 1)) / size
            val slotPx = with(density) { slotH.toPx() }
            // One step is a slot plus its gap, so floor(y / stepPx) gives the slot under the
            // finger. At density 2 a step is 114px, and y = 250 falls in slot 2.
            val stepPx = with(density) { (slotH + 2.dp).toPx() }
            val maxPx = with(density) { maxHeight.toPx() }
            // lens holds the finger position while a gesture is live and null otherwise. lensSlot
            // is −1 when idle.
            var lens by remember { mutableStateOf<Offset?>(null) }
            var lensSlot by remember { mutableIntStateOf(-1) }
            var pressed by remember { mutableStateOf(false) } // Drives the press-scale
            // While dragging, the slot under the finger is shown as selected; otherwise the
            // committed selection is shown.
            val shown = if (lens != null && lensSlot in 0 until size) lensSlot else selected
            // While held, the capsule centres on the finger's y, clamped so it stays inside the
            // track. At rest it sits at slot × (slotH + 2dp), for example 2 × 57 = 114dp for slot
            // 2.
            val telY = lens?.let { l ->
                with(density) { (l.y - slotPx / 2f).coerceIn(0f, maxOf(maxPx - slotPx, 0f)).toDp() }
            } ?: (slotH * shown + 2.dp * shown)
            // Stiff, bounce-free follow while held; a softer spring settles on the selection.
            val telAnim by animateDpAsState(
                telY,
                if (lens != null) spring(dampingRatio = 1f, stiffness = 1400f)
                else spring(dampingRatio = 0.82f, stiffness = 420f),
                label = "railLens",
            )
            // Press-scale: rests at 1, scales to 0.92 while held.
            val press by animateFloatAsState(
                if (pressed) 0.92f else 1f,
                spring(dampingRatio = 0.72f, stiffness = 700f),
                label = "railPress",
            )
            // The gesture is keyed on stepPx, so a layout change restarts it. On touch, the
            // capsule jumps to the finger and the slot under it is recorded without a tick.
            Box(
                Modifier.fillMaxSize().pickByDragVertical(
                    stepPx,
                    onPress = { pressed = it },
                    onDown = { off ->
                        val slot = (off.y / stepPx).toInt().coerceIn(0, size - 1)
                        lens = Offset(slot * stepPx + slotPx / 2f, off.y)
                        lensSlot = slot
                    },
                    onMove = { off ->
                        lens = off
                        val slot = (off.y / stepPx).toInt().coerceIn(0, size - 1)
                        if (slot != lensSlot) { lensSlot = slot; softTick() }
                    },
                ) { off, lifted, _ ->
                    if (lifted) {
                        // The slot is taken from the final finger position, clamped to the valid
                        // range, so a release above or below the track picks the first or last
                        // slot.
                        val slot = (off.y / stepPx).toInt().coerceIn(0, size - 1)
                        // Releasing on the already-selected slot does nothing. A cancelled gesture
                        // (lifted false) never commits, so the capsule just springs back.
                        if (slot != selected) {
                            tick()
                            onSelect(slot)
                        }
                    }
                    // Clearing the lens switches telY back to the resting position, so the softer
                    // spring settles the capsule on the selection.
                    lens = null
                    lensSlot = -1
                },
                contentAlignment = Alignment.TopStart,
            ) {
                // The selected capsule — sits behind the tiles.
                Box(
                    Modifier
                        .offset(y = telAnim)
                        .height(slotH)
                        .fillMaxWidth()
                        .graphicsLayer {
                            // graphicsLayer scales around the capsule's centre without changing
                            // layout, so the tiles do not move while it shrinks.
                            scaleX = press
                            scaleY = press
                        }
                        .background(c.divider, CircleShape),
                )
                // The 2dp spacing and equal weights reproduce the slotH arithmetic above, keeping
                // each tile under its capsule position.
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // Each tile learns whether it is the shown slot, so its tint tracks the drag
                    // in real time.
                    repeat(size) { i -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { content(i == shown, i) } }
                }
            }
        }
        // A 1dp rim on the capsule.
        Box(
            Modifier.matchParentSize().border(1.dp, if (c.isDark) c.divider else Color.White.copy(alpha = 0.55f), CircleShape),
        )
    }
}

/** One-finger vertical picker. [onDown] fires on touch, [onMove] while the finger
 *  moves, [onRelease] when the gesture ends (lifted = the finger went up normally);
 *  [onPress] is true while the pointer is held. Restarts when [slotHeight] changes. */
private fun Modifier.pickByDragVertical(
    slotHeight: Float,
    onPress: (Boolean) -> Unit,
    onDown: (Offset) -> Unit,
    onMove: (Offset) -> Unit,
    onRelease: (offset: Offset, lifted: Boolean, moved: Boolean) -> Unit,
): Modifier = composed {
    // rememberUpdatedState lets the long-running gesture coroutine call the latest lambdas without
    // restarting; only slotHeight restarts it.
    val press = rememberUpdatedState(onPress)
    val down = rememberUpdatedState(onDown)
    val move = rememberUpdatedState(onMove)
    val release = rememberUpdatedState(onRelease)
    pointerInput(slotHeight) {
        // Touch slop is the platform's minimum movement before a touch counts as a drag.
        val touch = viewConfiguration.touchSlop
        awaitEachGesture {
            // requireUnconsumed = false starts the gesture even when something else already
            // consumed the down event.
            val first = awaitFirstDown(requireUnconsumed = false)
            val start = first.position
            var last = start
            var lifted = false
            var moved = false
            // The down is consumed and the press is reported before onDown, so the press scale
            // begins on first contact.
            first.consume()
            press.value(true)
            down.value(start)
            // Only the first pointer's id is followed. If that pointer drops out of the event, the
            // loop ends with lifted still false and the gesture counts as cancelled.
            while (true) {
                val e = awaitPointerEvent()
                val ch = e.changes.firstOrNull { it.id == first.id } ?: break
                last = ch.position
                // The up event's position is already stored in last, so the release reports where
                // the finger left the screen.
                if (!ch.pressed) {
                    lifted = true
                    break
                }
                // moved becomes true once vertical travel from the start point exceeds touch slop,
                // and it stays true for the rest of the gesture.
                if (abs(ch.position.y - start.y) > touch) moved = true
                ch.consume()
                move.value(ch.position)
            }
            // The press flag is cleared before release on both the lifted and the cancelled paths.
            press.value(false)
            release.value(last, lifted, moved)
        }
    }
}

/**
 * From API 34 the full tick uses SEGMENT_TICK; on older versions it uses CLOCK_TICK, the same
 * effect as the soft tick.
 */
@Composable private fun rememberTick(): () -> Unit =
    rememberTickOf(if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_TICK else HapticFeedbackConstants.CLOCK_TICK)
/** Soft tick — for slot-to-slot sliding; the full tick marks a committed switch. */
@Composable private fun rememberSoftTick(): () -> Unit =
    rememberTickOf(if (Build.VERSION.SDK_INT >= 34) HapticFeedbackConstants.SEGMENT_FREQUENT_TICK else HapticFeedbackConstants.CLOCK_TICK)
/**
 * The raw HapticFeedbackConstants value is wrapped as a HapticFeedbackType, and the lambda is
 * remembered against the haptics instance so the same one is returned on each recomposition.
 */
@Composable private fun rememberTickOf(fx: Int): () -> Unit {
    val haptics = LocalHapticFeedback.current
    return remember(haptics) { { haptics.performHapticFeedback(HapticFeedbackType(fx)) } }
}
