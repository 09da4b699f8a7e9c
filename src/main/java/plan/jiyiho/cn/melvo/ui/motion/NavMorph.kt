package plan.jiyiho.cn.melvo.ui.motion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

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
