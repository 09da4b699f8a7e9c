/*
 * Binds a fixed row index to onMoveRow as a no-argument callback.
 */
package plan.jiyiho.cn.melvo.ui.screens

private class MoveRowAction(private val onMoveRow: (Int) -> Unit, private val index: Int) : () -> Unit {
    override fun invoke() {
        onMoveRow(index)
    }
}
