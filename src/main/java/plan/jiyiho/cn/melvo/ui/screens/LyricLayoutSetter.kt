/*
 * Stores each new text layout in litLayout, replacing the previous one, for LyricKaraokeDrawer to
 * read.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

// onTextLayout：存下已唱层的排版，供遮罩按 getBoundingBox 逐字算边
private class LyricLayoutSetter(private val litLayout: MutableState<TextLayoutResult?>) :
    (TextLayoutResult) -> Unit {
    override fun invoke(l: TextLayoutResult) {
        litLayout.value = l
    }
}
