/*
 * Builds the body of a lyrics search sheet: a query field, a button that runs LrcLibrary.search in
 * the given coroutine scope, and a list of candidates the user can tap. All state is held in
 * MutableState objects passed in by the caller, so the query text, searching flag, candidate list
 * and error message are shared with whoever owns the sheet. A tap on the button clears the old
 * results and sets the searching flag. Its coroutine then fills either the candidate list or the
 * error text and clears the flag, and the view picks the progress row, error, empty message or
 * list from those values. Tapping a candidate fetches its lyrics by id and saves them for the
 * current track through LocalResolution.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Content of the lyrics search sheet: the query field, the search button, the progress row,
// the error text and the candidate list.
@Composable
private fun ColumnScope.SearchSheetContent(
    ui: State<PlayerUiState>,
    qState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    candidatesState: MutableState<List<LrcLibrary.Candidate>?>,
    errorState: MutableState<String?>,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    palette: plan.jiyiho.cn.melvo.ui.theme.MelvoPalette,
    fetchingState: MutableState<Boolean>,
    pickedState: MutableState<Boolean>,
    pendingState: MutableState<String?>,
) {
    Column {
        Text(
            "搜索歌词",
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            color = palette.onSurface,
            style = MvText.title,
        )

        // Search field — hand-rolled, no Material.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(palette.surface)
                .border(
                    width = 1.dp,
                    color = palette.divider,
                    shape = RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The hint is drawn first in the same Box, under the text field, so it shows only
            // while the query is empty and goes away with the first typed character.
            if (qState.value.isEmpty()) {
                Text(
                    "歌名或歌手",
                    color = palette.secondary,
                    style = MvText.item,
                )
            }
            // The field is controlled: it shows qState.value, and each edit writes back to qState,
            // which recomposes this content and checks the hint condition again.
            androidx.compose.foundation.text.BasicTextField(
                value = qState.value,
                onValueChange = { qState.value = it },
                singleLine = true,
                textStyle = MvText.item.copy(color = palette.onSurface),
                cursorBrush = androidx.compose.ui.graphics.SolidColor(palette.accent),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        Spacer(Modifier.height(Dim.gapSm))

        // Search button.
        GhostButton(
            label = "搜索",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                val q = qState.value.trim()
                if (q.isBlank()) return@GhostButton
                searchingState.value = true
                candidatesState.value = null
                errorState.value = null
                scope.launch {
                    // Before this coroutine starts, the click trims the query and ignores blank
                    // input, so "   " does nothing. It also clears the old candidates and error so
                    // stale results are not shown while searching.
                    try {
                        // A successful search replaces candidatesState. An empty list later shows
                        // the no-match message, while null shows nothing.
                        candidatesState.value = LrcLibrary.search(q)
                    } catch (_: Throwable) {
                        // Any Throwable from the search, including cancellation of the scope,
                        // becomes this single generic error text.
                        errorState.value = "搜索失败"
                    } finally {
                        // The flag is cleared on every path, success or failure, so the progress
                        // row does not stay on screen.
                        searchingState.value = false
                    }
                }
            },
        )

        Spacer(Modifier.height(Dim.gapSm))

        // While searching is true, only the progress row is drawn and both the error and the
        // results are hidden.
        if (searchingState.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = palette.onSurface.copy(alpha = 0.6f),
                )
                Text("正在搜索", color = palette.secondary, style = MvText.caption)
            }
        } else {
            // The error text is shown above the result list, not instead of it.
            errorState.value?.let {
                Text(
                    it,
                    color = palette.secondary,
                    style = MvText.item,
                )
            }

            // The value is read once into a local so the null and empty checks below are
            // smart-cast against one stable value.
            val list = candidatesState.value
            when {
                // Null means no search has succeeded since the last click. After a failure, this
                // leaves the error text above standing alone.
                list == null -> Unit

                list.isEmpty() -> Text(
                    "没有匹配的歌词",
                    color = palette.secondary,
                    style = MvText.item,
                )

                else -> {
                    // heightIn caps the list at 320 dp, so longer results scroll inside it instead
                    // of making the sheet taller.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 320.dp),
                    ) {
                        itemsIndexed(list) { _, c ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // Whole row tap picks this candidate.
                                        scope.launch {
                                            // The picked flag is raised before the fetch and
                                            // lowered again only when get returns null. On success
                                            // it stays true.
                                            pickedState.value = true
                                            // A null result is the only failure case handled here.
                                            // Anything get throws is not caught inside this
                                            // coroutine.
                                            val lrc = LrcLibrary.get(c.id)
                                            if (lrc != null) {
                                                // ui.value is read after get returns, so the lyrics
                                                // are stored under the track current at that moment.
                                                // The candidate's artist and title are saved with
                                                // them.
                                                LocalResolution.saveLrc(context, ui.value.track!!.id, lrc, c.artist, c.title)
                                            } else {
                                                pickedState.value = false
                                                // This error appears above the candidate list, which
                                                // stays visible because searching is false, so
                                                // another row can be tried.
                                                errorState.value = "拉取歌词失败"
                                            }
                                        }
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // weight(1f) gives the text column all the width left over, so
                                // long titles and artists ellipsize and the synced tag stays at
                                // the row's end.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        c.title,
                                        color = palette.onSurface,
                                        style = MvText.item,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Text(
                                        c.artist,
                                        color = palette.secondary,
                                        style = MvText.caption,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // The tag is shown only for candidates whose hasSyncedLyrics is
                                // true.
                                if (c.hasSyncedLyrics) {
                                    Text("已同步", color = palette.secondary, style = MvText.caption)
                                }
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(18.dp))
    }
}
