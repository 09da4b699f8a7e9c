package plan.jiyiho.cn.melvo.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.ui.components.MvDialogBody
import plan.jiyiho.cn.melvo.ui.components.MvDialogButtons
import plan.jiyiho.cn.melvo.ui.components.MvDialogTitle
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Closes the lyrics menu, then runs the picked option: 0 and 1 are the given actions, 2 opens the online search.
private fun onLrcMenuAction(
    onFirstOption: () -> Unit,
    onSecondOption: () -> Unit,
    menuOpen: MutableState<Boolean>,
    song: Song,
    searchQuery: MutableState<String>,
    candidates: MutableState<List<LrcLibrary.Candidate>>,
    searchStatus: MutableState<String>,
    searchBusy: MutableState<Boolean>,
    index: Int,
) {
    // The menu is closed before the option runs. An index outside 0 to 2 only closes the menu.
    setMenuOpen(menuOpen, false)
    when (index) {
        0 -> onFirstOption()
        1 -> onSecondOption()
        2 -> openLrcSearch(song, searchQuery, candidates, searchStatus, searchBusy)
    }
}

/**
 * Queue sheet: a one-line title with the current source, a scrolling list of queued items, and
 * clear or close buttons.
 */
@Composable
private fun ColumnScope.QueueSheetContent(
    palette: MelvoPalette,
    playerState: State<PlayerState>,
    queueSheetOpen: MutableState<Boolean>,
    lrcMenuOpen: MutableState<*>,
    lrcSheetOpen: MutableState<*>,
    confirmOpen: MutableState<Boolean>,
) {
    Text(
        text = "\u64ad\u653e\u961f\u5217 \u00b7 " + currentPlayerState(playerState).source,
        modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        color = palette.onSurface,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MvText.title,
    )
    // The height cap makes a long queue scroll inside the sheet, so the button row stays in view.
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 380.dp)) {
        val queue = currentPlayerState(playerState).queue
        // Each item is shown by its toString() on one ellipsized line. The index is not used.
        itemsIndexed(queue) { _, item ->
            Text(
                text = item.toString(),
                color = palette.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
    ) {
        // Clearing the queue closes the sheet and asks for confirmation first.
        GhostButton("\u6e05\u7a7a\u961f\u5217", Modifier.weight(1f), true) {
            // The sheet is closed before the confirmation opens, so the confirmation is never
            // shown over the open sheet.
            setSheetOpen(queueSheetOpen, false)
            setConfirmOpen(confirmOpen, true)
        }
        GhostButton("\u5173\u95ed", Modifier.weight(1f)) {
            setSheetOpen(queueSheetOpen, false)
        }
    }
}

/**
 * Lyrics import dialog. The file picker is launched only from the confirm button.
 */
@Composable
private fun ColumnScope.LrcImportDialogContent(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    importMessageState: MutableState<String?>,
    dialogOpen: MutableState<Boolean>,
) {
    MvDialogTitle("\u5bfc\u5165\u6b4c\u8bcd")
    // The body appears only while a message is set.
    importMessage(importMessageState)?.let { MvDialogBody(it) }
    MvDialogButtons(
        "\u9009\u62e9 .lrc \u6587\u4ef6",
        onConfirm = {
            setImportMessage(importMessageState, null)
            launcher.launch(arrayOf("text/*"))
        },
        onCancel = { setDialogOpen(dialogOpen, false) },
    )
}
