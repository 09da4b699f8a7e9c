package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import plan.jiyiho.cn.melvo.data.Playlist

/**
 * Item factory for the playlist grid: renders a [PlaylistCard] whose click opens the
 * playlist and whose menu action records the playlist id and opens the menu.
 */
class PlaylistGridItem(
    private val items: List<Playlist>,
    private val onOpenPlaylist: (String) -> Unit,
    private val menuPlId: MutableState<String>,
    private val menuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        i: Int,
    ) {
        val playlist = items[i]
        // Keyed on both the callback and the playlist, so a new callback or playlist builds a
        // fresh lambda.
        val onOpen = remember(onOpenPlaylist, playlist) { { onOpenPlaylist(playlist.id) } }
        val onMenu = remember(playlist) {
            {
                // The id is written before the menu opens, so the open menu finds its playlist.
                menuPlId.value = playlist.id
                menuOpen.value = true
            }
        }
        PlaylistCard(playlist, onOpen, onMenu)
    }
}
