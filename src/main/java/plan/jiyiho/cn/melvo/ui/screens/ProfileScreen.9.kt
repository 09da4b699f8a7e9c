package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
private fun HoldToConfirm(label: String, onConfirmed: () -> Unit) {
    val dark = isSystemInDarkTheme()
    val active = Color(if (dark) 0xFFE07B6A else 0xFFC4523F)
    var pressed by remember { mutableStateOf(false) }
    val prog = remember { Animatable(0f) }
    // Each run animates from the current value, so pressing again resumes from the partial
    // progress.
    LaunchedEffect(pressed) {
        if (!pressed) { prog.animateTo(0f, spring(dampingRatio = 1f, stiffness = 380f)) }
        else {
            // A tween always takes 1200 ms, even when it starts from partial progress.
            prog.animateTo(1f, androidx.compose.animation.core.tween(1200, easing = androidx.compose.animation.core.LinearEasing))
            // Only reached if the tween finished: any change to pressed restarts this effect and
            // cancels the running animation, so releasing early never confirms. Clearing pressed
            // then restarts the effect, which springs the bar back to 0.
            if (prog.value >= 1f) { pressed = false; onConfirmed() }
        }
    }
    val shape = RoundedCornerShape(16.dp)
    // The tint fills from the left in proportion to progress, e.g. at 0.25 it covers a quarter of
    // the width.
    Box(Modifier.clip(shape).border(1.dp, active, shape)
        .drawBehind { drawRect(active.copy(alpha = 0.16f), size = androidx.compose.ui.geometry.Size(size.width * prog.value.coerceIn(0f, 1f), size.height)) }
        .pointerInput(Unit) {
            // 按住期间置为按下，松开或取消即复位
            awaitEachGesture {
                awaitFirstDown()
                pressed = true
                waitForUpOrCancellation()
                pressed = false
            }
        },
        contentAlignment = Alignment.TopStart) { Text(label, Modifier.padding(horizontal = 14.dp, vertical = 7.dp), color = active, style = MvText.caption) }
}

@Composable
private fun SheetChoice(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val palette = LocalMelvoPalette.current
    SettingRow(label, icon = icon,
        trailing = { if (selected) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), tint = palette.accent) },
        onClick = onClick)
}

/** 从历史里取最近几首歌的不同专辑（按封面去重，最多 4 张）。 */
private fun recentAlbums(history: List<String>): List<Album> {
    val seen = HashSet<String>()
    val out = ArrayList<Album>(4)
    for (id in history) {
        // History ids whose song or album cannot be found are skipped.
        val song = MelvoStore.song(id) ?: continue
        val alb = song.albumId?.let(MelvoStore::album) ?: continue
        // Albums that share a cover count once. Albums without art are keyed by id instead.
        if (!seen.add(alb.artUri ?: alb.id)) continue
        out.add(alb)
        // Stops at 4 albums, taken in history order.
        if (out.size == 4) break
    }
    return out
}
