package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.ui.geometry.Rect

/** Anchor rects per page, with the root rect of each page. */
internal class AnchorCtx {
    val raw = HashMap<Int, Rect>()
    val pageRoot = HashMap<Int, Rect>()
    /** The anchor rect expressed relative to [page]'s root rect, or null if either is missing. */
    fun local(page: Int): Rect? {
        val r = raw[page] ?: return null
        val root = pageRoot[page] ?: return null
        // Shifts by the root's top-left: anchor (110,220)-(150,260) in a root at (100,200) gives
        // (10,20)-(50,60).
        return Rect(r.left - root.left, r.top - root.top, r.right - root.left, r.bottom - root.top)
    }
}
