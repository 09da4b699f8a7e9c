/*
 * Builds the music and data settings screen on top of the shared MelvoStore state. MusicDataScreen
 * collects that state, so the mode label and history count recompose after any store call made
 * from here. Two local flags decide whether the mode chooser or the data sheet is shown, and
 * tapping a row only flips a flag. SubScreen, RowCard and Hairline supply the layout.
 * HoldToConfirm guards the clear-everything action behind a timed press driven by an Animatable.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.components.MvChoiceSheet
import plan.jiyiho.cn.melvo.ui.components.MvIconButton
import plan.jiyiho.cn.melvo.ui.components.MvNavBar
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MelvoColor
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

@Composable
fun MusicDataScreen(
    onBack: () -> Unit,
    onOpenScan: () -> Unit,
    onOpenDetail: (String, String) -> Unit,
) {
    val palette = LocalMelvoPalette.current
    // collectAsState re-reads MelvoStore.state on every emission, so after setOnlineMode or a
    // clear call the values below change without any manual refresh.
    val appData by MelvoStore.state.collectAsState()
    // Both flags are remembered only while this composable stays in composition, so leaving the
    // screen closes any open sheet.
    var showModeSheet by remember { mutableStateOf(false) }
    var showClearSheet by remember { mutableStateOf(false) }

    SubScreen("\u97f3\u4e50\u4e0e\u6570\u636e", onBack) {
        RowCard {
            SettingRow(
                "\u8f6f\u4ef6\u6a21\u5f0f",
                null,
                Icons.Outlined.Settings,
                { ValueText(if (appData.settings.onlineMode) "\u5728\u7ebf" else "\u79bb\u7ebf") },
                { showModeSheet = true },
            )
            Hairline()
            SettingRow("\u626b\u63cf\u672c\u5730\u97f3\u4e50", null, Icons.Outlined.Search, {}, onOpenScan)
            Hairline()
            SettingRow(
                "\u6570\u636e\u7ba1\u7406",
                null,
                MvIcons.Outlined.history,
                { ValueText("${appData.history.size} \u9996") },
                { showClearSheet = true },
            )
        }
    }

    // 软件模式：0 为在线，1 为离线
    MvChoiceSheet(
        "\u8f6f\u4ef6\u6a21\u5f0f",
        listOf("\u5728\u7ebf", "\u79bb\u7ebf"),
        if (appData.settings.onlineMode) 0 else 1,
        { showModeSheet = false },
        showModeSheet,
        { index ->
            MelvoStore.setOnlineMode(index == 0)
            // The chosen index maps to the flag as index 0 gives true; any other index gives
            // false, and the sheet closes right after the store is updated.
            showModeSheet = false
        },
    )

    // The data sheet is not closed after clearing history or lyrics, so the user sees the count on
    // the first row update in place.
    MvSheet({ showClearSheet = false }, showClearSheet) {
        Text(
            "\u6570\u636e\u7ba1\u7406",
            modifier = Modifier.padding(top = Dim.gap, bottom = 6.dp),
            color = palette.secondary,
            style = MvText.section,
        )
        // This count reads the same appData as the main card, so after clearHistory both rows show
        // zero together.
        SettingRow(
            "\u6e05\u9664\u64ad\u653e\u5386\u53f2",
            null,
            MvIcons.Outlined.history,
            { ValueText("${appData.history.size} \u9996") },
            { MelvoStore.clearHistory() },
        )
        Hairline()
        SettingRow(
            "\u6e05\u9664\u6b4c\u8bcd\u7f13\u5b58",
            null,
            MvIcons.Outlined.musicNote,
            {},
            { MelvoStore.clearLyricsCache() },
        )
        Hairline()
        // No click handler is passed for this row, so clearAllLocal can only be reached through
        // the HoldToConfirm control placed in its trailing slot.
        SettingRow(
            "\u6e05\u9664\u5168\u90e8\u672c\u5730\u6570\u636e",
            null,
            Icons.Outlined.Delete,
            {
                HoldToConfirm("\u957f\u6309 1.2 \u79d2") {
                    MelvoStore.clearAllLocal()
                    // The sheet is hidden only after the full hold completes, not on first touch.
                    showClearSheet = false
                }
            },
        )
        Spacer(Modifier.height(Dim.gap))
    }
}

@Composable
private fun SubScreen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The nav bar stays fixed while only the inner column scrolls.
    Column(Modifier.fillMaxSize().background(LocalMelvoPalette.current.background)) {
        MvNavBar(title, onBack)
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dim.margin, vertical = Dim.gap),
            verticalArrangement = Arrangement.spacedBy(Dim.gapLg),
            content = content
        )
    }
}

@Composable
private fun RowCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the surface colour follows the rounded corners.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(Dim.cardRadius))
            .background(LocalMelvoPalette.current.surface),
        content = content
    )
}

/** 行内分隔：左缩进到文字起点。 */
@Composable
private fun Hairline() = HorizontalDivider(
    Modifier.padding(start = Dim.margin),
    thickness = 1.dp,
    color = LocalMelvoPalette.current.divider,
)

// ── 长按确认：按满 1.2 秒才触发，中途松手则复位 ──
@Composable
private fun HoldToConfirm(label: String, onConfirm: () -> Unit) {
    // Progress runs from 0 to 1 and survives recomposition, so a hold in progress is not reset by
    // the state changes it causes.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // Reading progress.value here makes the button recompose on each animation frame; it counts as
    // armed from the first nonzero frame until the snap back to 0.
    val armed = progress.value > 0f
    MvIconButton(
        symbol = label,
        onClick = {},
        active = armed,
        activeColor = MelvoColor.Danger,
        modifier = Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val press = awaitFirstDown()
                    // The animation runs in the composition scope, not the pointer scope, so it
                    // advances while the loop below waits for events. With linear easing, 600 ms
                    // of holding gives progress 0.5; onConfirm runs only if animateTo finishes the
                    // full 1200 ms.
                    val hold = scope.launch {
                        progress.animateTo(1f, tween(durationMillis = 1200, easing = LinearEasing))
                        onConfirm()
                    }
                    while (true) {
                        val event = awaitPointerEvent()
                        // The inner loop ends when the original pointer is lifted or no longer
                        // appears in the event; consuming each change keeps other handlers from
                        // acting on this press.
                        val change = event.changes.firstOrNull { it.id == press.id } ?: break
                        change.consume()
                        if (!change.pressed) break
                    }
                    // Cancelling before completion stops animateTo, so onConfirm is skipped; after
                    // a completed hold the cancel has no effect and the snap still resets the
                    // button for the next press.
                    hold.cancel()
                    scope.launch { progress.snapTo(0f) }
                }
            }
        },
    )
}
