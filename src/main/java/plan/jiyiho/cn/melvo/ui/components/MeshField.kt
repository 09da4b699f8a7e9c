package plan.jiyiho.cn.melvo.ui.components

/** Reusable per-cell buffers for one cols×rows mesh field. */
internal class MeshField(val cols: Int, val rows: Int) {
    /**
     * One slot per cell; a 4×3 field gives 12 entries in every array.
     */
    val n = cols * rows
    val r = FloatArray(n); val g = FloatArray(n); val b = FloatArray(n)
    val tmp = FloatArray(n); val px = IntArray(n)
}
