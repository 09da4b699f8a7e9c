package plan.jiyiho.cn.melvo.ui.screens

import android.net.Uri
import android.os.Environment
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

// Adds the directory to the selection, or removes it if it is already selected.
private fun toggleDir(
    p: String,
    advanced: MutableState<Boolean>,
    extraDirs: MutableState<Set<String>>,
) {
    applyDirs(
        advanced,
        extraDirs,
        advancedValue(advanced),
        if (p in extraDirsValue(extraDirs)) extraDirsValue(extraDirs) - p
        else extraDirsValue(extraDirs) + p,
    )
}

private fun openPicker(
    launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
    pendingPicker: MutableState<Boolean>,
) {
    setPendingPicker(pendingPicker, false)
    launcher.launch(null)
}

/**
 * A path ending in '/' has an empty last segment, so the whole path is returned instead.
 */
private fun dirName(path: String): String =
    path.substringAfterLast('/').ifEmpty { path }

/**
 * Tree document IDs look like "volume:relative", e.g. "primary:Music/Pop" maps to the external
 * storage directory plus "/Music/Pop", and "ABCD-1234:Audio" to "/storage/ABCD-1234/Audio". IDs
 * without ':' yield null.
 */
private fun treeUriToPath(treeUri: Uri): String? {
    val docId = treeUri.lastPathSegment?.let { Uri.decode(it) } ?: return null
    if (!docId.contains(':')) return null
    val volume = docId.substringBefore(':')
    // Slashes are trimmed so "primary:" maps to the volume root itself.
    val relative = docId.substringAfter(':', "").trim('/')
    val root = if (volume == "primary") {
        Environment.getExternalStorageDirectory().absolutePath
    } else {
        "/storage/$volume"
    }
    return if (relative.isEmpty()) root else "$root/$relative"
}

/**
 * A position anchor: capture a composable's bounds in the root window, and optionally
 * keep its own content invisible.
 */
@Composable
private fun anchorModifier(slot: Int, ctx: AnchorCtx, hidden: Boolean): Modifier {
    // Rewritten on every layout pass, so the slot always holds the latest bounds.
    var m = Modifier.onGloballyPositioned { ctx.raw[slot] = it.boundsInRoot() }
    if (hidden) m = m.graphicsLayer { alpha = 0f }
    return m
}

/** Label that fades in and rises slightly each time its text changes. */
@Composable
private fun SwapLabel(label: String, size: Int) {
    val p = LocalMelvoPalette.current
    // Keyed on the label, so each new text gets a fresh animation starting hidden.
    val reveal = remember(label) { Animatable(0f) }
    LaunchedEffect(label) { reveal.snapTo(0f); reveal.animateTo(1f, tween(380, easing = EaseOut)) }
    Text(
        label,
        modifier = Modifier.padding(vertical = 12.dp).graphicsLayer {
            alpha = reveal.value
            // Rises from 6 px below to its resting place as the reveal reaches 1.
            translationY = (1f - reveal.value) * 6f
        },
        color = p.background,
        style = TextStyle(
            fontSize = size.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = if (size >= 16) 2.sp else 3.sp,
        ),
    )
}

internal val EaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
