package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableState

// Sets the prefix to the given path
internal class SetPrefixAction(
    private val path: String,
    private val prefixDelegate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Replaces any earlier prefix outright; repeated calls with one path change nothing.
        prefixDelegate.value = path
    }
}
