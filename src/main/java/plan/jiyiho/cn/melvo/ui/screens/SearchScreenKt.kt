package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.theme.MvMotion

// Runs the exit sequence once: saves the query, fades the sheet, collapses to the anchor and closes.
private fun startExit(
    scope: CoroutineScope,
    exiting: MutableState<Boolean>,
    queryState: MutableState<String>,
    kbd: androidx.compose.ui.platform.SoftwareKeyboardController?,
    anchorRect: Rect?,
    prog: Animatable<Float, AnimationVector1D>,
    onBack: () -> Unit,
    sheetOut: Animatable<Float, AnimationVector1D>,
) {
    // Guards against a second back press restarting the sequence or storing the query twice.
    if (readFlag(exiting)) return
    writeFlag(exiting, true)
    val committed = readQuery(queryState).trim()
    // The two-character minimum is checked on the trimmed text, but the untrimmed text is stored.
    if (committed.length >= 2) MelvoStore.pushRecentQuery(readQuery(queryState))
    scope.launch {
        kbd?.hide()
        // Fade runs as a child coroutine so the collapse can overlap it.
        val fade = launch { sheetOut.animateTo(1f) }
        if (anchorRect != null) {
            // Collapse starts 120 ms into the fade; with no anchor rect, only the fade runs.
            delay(120L)
            prog.animateTo(0f, tween(280, easing = MvMotion.exit))
        }
        // onBack waits for the fade to finish; the collapse has already finished by this point.
        fade.join()
        onBack()
    }
}

private fun graphicsAlpha(
    openProgress: Float,
    sheetOut: Float,
    g: GraphicsLayerScope,
) {
    // sheetOut 0 gives 0.45 × openProgress and 1 gives the full openProgress; 0.5 and 0.5 give
    // 0.3625.
    g.alpha = openProgress * (sheetOut * 0.55f + 0.45f)
}

private fun writeCountAction(
    next: Int,
    catAnim: MutableState<Int>,
) {
    writeCount(catAnim, next)
}

private fun writeQueryAction(
    raw: String,
    queryState: MutableState<String>,
) {
    writeQuery(queryState, raw)
}

private fun readCount(catAnim: MutableState<Int>): Int = catAnim.value

private fun writeCount(catAnim: MutableState<Int>, value: Int) {
    catAnim.value = value
}

private fun readQuery(queryState: MutableState<String>): String = queryState.value

private fun readRect(sourceRect: MutableState<Rect?>): Rect? = sourceRect.value

private fun readFlag(exiting: MutableState<Boolean>): Boolean = exiting.value

private fun writeFlag(exiting: MutableState<Boolean>, value: Boolean) {
    exiting.value = value
}

private fun readProgress(openProgress: MutableState<Float>): Float = openProgress.value

private fun writeProgress(openProgress: MutableState<Float>, value: Float) {
    openProgress.value = value
}
