package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Accessors for the scan screen's remembered states.
private fun getFirstFlag(state: MutableState<Boolean>) = state.value
private fun setFirstFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getSecondFlag(state: MutableState<Boolean>) = state.value
private fun setSecondFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun getExcludedDirs(state: MutableState<Set<String>>) = state.value

// Adds or removes a directory from the excluded set and persists the change.
private fun toggleDirExcluded(path: String, state: MutableState<Set<String>>, excluded: Boolean) {
    val current = state.value
    // Builds a new set instead of mutating, since the state holds a read-only Set; adding a path
    // already present or removing an absent one leaves the contents unchanged.
    state.value = if (excluded) current + path else current - path
    // Runs after the in-memory set is replaced, so the screen shows the change even if this call
    // throws.
    MelvoStore.setDirExcluded(path, excluded, true)
}

@Composable private fun ScanButtons(
    onFullScanClick: () -> Unit,
    onCustomScanClick: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Clip comes before background and clickable so both the fill and the touch ripple follow
        // the pill shape; colours are inverted to mark the primary action.
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(CircleShape).background(palette.onSurface).clickable(onClick = onFullScanClick),
            contentAlignment = Alignment.Center,
        ) { Text("全盘扫描", style = MvText.itemActive, color = palette.background) }
        // Secondary action: surface fill with a divider-coloured outline instead of inverted
        // colours.
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(CircleShape).background(palette.surface).border(1.dp, palette.divider, CircleShape).clickable(onClick = onCustomScanClick),
            contentAlignment = Alignment.Center,
        ) { Text("自定义扫描", style = MvText.itemActive, color = palette.onSurface) }
    }
}
