package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableState

// Adds path to the selected set, or removes it if it is already there
internal class TogglePathAction(
    private val path: String,
    private val selectedDelegate: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Builds a new set instead of mutating the current one, so assigning it replaces the
        // state's value.
        selectedDelegate.value = if (path in selectedDelegate.value) selectedDelegate.value - path else selectedDelegate.value + path
    }
}
