/*
 * Click action for queue row i, which is captured at construction, so each row needs its own
 * instance; all three state writes happen on each invocation.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableState

/** 记录行号并打开移动底栏，同时关闭队列面板。 */
internal class MoveRowAndOpenSheet(private val i: Int, private val moveRow: MutableState<Int>, private val moveSheet: MutableState<Boolean>, private val showQueue: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moveRow.value = i
        moveSheet.value = true
        showQueue.value = false
    }

}
