/*
 * Draws a floating play-queue panel that rises and fades in over the pad layout. It reads the
 * queue and current index from the player state and sends row taps, single removals and clear-all
 * back to the player controller. Its height animates between zero and a target that grows with
 * queue length, up to six rows. The inner content is always laid out at that full target height,
 * so the panel is clipped, not squeezed, while it grows. When hidden and fully collapsed it emits
 * nothing, so it takes no space and catches no touches.
 */
package plan.jiyiho.cn.melvo.ui.adaptive

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.player.PlayerState
import plan.jiyiho.cn.melvo.ui.components.Cover
import plan.jiyiho.cn.melvo.ui.theme.MvText
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

/**
 * The visible flag drives all three animations. onClose is only called from the header button, so
 * the caller has to flip visible itself.
 */
@Composable
fun PadQueueAside(
    visible: Boolean,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val sch = LocalMelvoPalette.current
    // Collecting the state recomposes on every player change, so the row list, the current-track
    // marker, the count and the target height stay live.
    val state by PlayerController.state.collectAsState()

    // ≈ 显示高度 = 头部(58) + 行高 * min(队列长, 6) + 底栏(42)。
    val showCount = state.queue.size.coerceAtMost(6)
    // 102dp is the 58dp header plus the 42dp footer plus two 1dp dividers. With 10 queued songs,
    // showCount is 6, so 102 + 6×52 = 414dp; an empty queue gives 102dp, which holds only the
    // header and footer.
    val targetH = (102.dp + (QueueRowH * showCount)).coerceAtMost(420.dp)
    val h by animateDpAsState(
        targetValue = if (visible) targetH else 0.dp,
        animationSpec = spring(dampingRatio = 0.9f, stiffness = 380f),
        label = "padQueueH",
    )
    // Fades in over 220ms but out over 150ms. The height and rise springs share the same damping
    // and stiffness, so the two move together.
    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(if (visible) 220 else 150),
        label = "padQueueA",
    )
    // When hidden, the panel sits 14dp lower, so showing it slides it upward into place.
    val rise by animateDpAsState(
        targetValue = if (visible) 0.dp else 14.dp,
        animationSpec = spring(dampingRatio = 0.9f, stiffness = 380f),
        label = "padQueueRise",
    )
    // 完全收起且不可见时不占位、不接手势。
    if (!visible && h < 1.dp) return

    // graphicsLayer comes before shadow and clip, so the translation and alpha also apply to the
    // shadow. Clipping after the shadow keeps the shadow outside the rounded shape.
    Column(
        modifier = modifier
            .padding(end = 16.dp, bottom = 4.dp)
            .width(360.dp)
            .height(h)
            // 向上升出并淡入。
            .graphicsLayer { translationY = rise.toPx(); this.alpha = alpha }
            .shadow(24.dp, RoundedCornerShape(22.dp),
                ambientColor = sch.scrim, spotColor = sch.scrim)
            .clip(RoundedCornerShape(22.dp))
            .background(sch.surface),
    ) {
        // Fixing this column at targetH while the outer height animates keeps the rows from being
        // re-measured each frame; the outer clip hides what does not fit yet. The list's weight
        // takes whatever is left after the header, footer and dividers.
        Column(Modifier.height(targetH)) {
            // 头部：标题 + × 关闭。
            Row(
                Modifier.fillMaxWidth().height(58.dp).padding(start = 16.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("播放队列", color = sch.onSurface, fontSize = 14.sp, fontWeight = FontWeight.W700)
                    // This counts every queued id, including ids that the store cannot resolve and
                    // that the list therefore skips.
                    Text(
                        "${state.queue.size} 首 · 默认队列",
                        color = sch.secondary, fontSize = 10.sp,
                    )
                }
                Box(
                    Modifier.size(36.dp).clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.Close, contentDescription = "关闭队列",
                        modifier = Modifier.size(17.dp), tint = sch.secondary)
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(sch.divider))

            // 可滚动列表。
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // i is the position in state.queue. It is used for the displayed number, playIndex
                // and removeAt, so all three stay aligned even when a row is skipped.
                itemsIndexed(state.queue) { i, sid ->
                    val s = MelvoStore.song(sid) ?: return@itemsIndexed
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(QueueRowH)
                            .clickable { PlayerController.playIndex(i) }
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The current track shows a note symbol instead of its 1-based number.
                        Text(
                            if (i == state.queueIndex) "♪" else (i + 1).toString(),
                            color = if (i == state.queueIndex) sch.onSurface else sch.secondary,
                            fontSize = 11.sp,
                            modifier = Modifier.width(20.dp),
                        )
                        Cover(MelvoStore.albumOf(s), Modifier.size(36.dp), 8.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Text(s.name, color = sch.onSurface, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, style = MvText.item)
                            Text(MelvoStore.artistOf(s), color = sch.secondary, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, style = MvText.meta)
                        }
                        // This inner clickable takes the tap before the row's clickable, so
                        // tapping the cross removes the song instead of playing it.
                        Box(
                            Modifier.size(30.dp).clickable { PlayerController.removeAt(i) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Outlined.Close, contentDescription = "移除",
                                modifier = Modifier.size(14.dp), tint = sch.secondary)
                        }
                    }
                }
            }

            // 底栏：清空队列。
            Box(Modifier.fillMaxWidth().height(1.dp).background(sch.divider))
            // Tapping anywhere on the footer row clears the whole queue at once.
            Row(
                Modifier.fillMaxWidth().height(42.dp).clickable { PlayerController.clearQueue() }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Delete, contentDescription = null,
                    modifier = Modifier.size(15.dp), tint = sch.secondary)
                Spacer(Modifier.width(8.dp))
                Text("清空队列", color = sch.secondary, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Both the row height and the panel's target height use this value, so changing it keeps the panel
 * sized to exactly six rows.
 */
private val QueueRowH = 52.dp
