package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.melvo.data.LrcLibrary
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.Song
import plan.jiyiho.cn.melvo.player.PlayerState

fun getLyricRev(state: MutableState<Int>): Int {
    return state.value
}
fun setLyricRev(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getText(state: MutableState<String>): String {
    return state.value
}
private fun getFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getFirstNumber(state: MutableState<Int>): Int {
    return state.value
}
private fun setFirstNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getThirdFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getFourthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setFourthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getRect(state: MutableState<Rect?>): Rect? {
    return state.value
}
private fun getFifthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setFifthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getLrcPicking(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setLrcPicking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSixthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setSixthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSeventhFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setSeventhFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getSecondNumber(state: MutableState<Int>): Int {
    return state.value
}
fun setSecondNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getShowLrcSearch(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setShowLrcSearch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getOnlineQuery(state: MutableState<String>): String {
    return state.value
}
private fun getOnlineSearching(state: MutableState<Boolean>): Boolean {
    return state.value
}
fun setOnlineSearching(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun getOnlineCandidates(state: MutableState<List<LrcLibrary.Candidate>?>): List<LrcLibrary.Candidate>? {
    return state.value
}
private fun getOnlineError(state: MutableState<String?>): String? {
    return state.value
}
fun getOnlinePicking(state: MutableState<LrcLibrary.Candidate?>): LrcLibrary.Candidate? {
    return state.value
}
private fun getThirdNumber(state: MutableState<Int>): Int {
    return state.value
}
private fun setThirdNumber(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun getEighthFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}
private fun setEighthFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Clears the picking flag only when nothing will be imported: the picker returned no file, or no
 * song is current. On the import path the flag is passed on to importPickedLrc.
 */
private fun onLrcPicked(scope: CoroutineScope, playerState: State<PlayerState>, lrcPicking: MutableState<Boolean>, context: Context, targetState: MutableState<*>, statusState: MutableState<*>, uri: Uri?) {
    // The song id is read once, before launching, so the lyrics go to the song that was current
    // when the file came back.
    val songId = playerState.value.songId
    if (uri != null && songId != null) {
        scope.launch {
            importPickedLrc(context, songId, uri, targetState, lrcPicking, statusState)
        }
    } else {
        setLrcPicking(lrcPicking, false)
    }
}
private fun openLrcSearch(song: Song?, onlineQuery: MutableState<String>, onlineCands: MutableState<List<LrcLibrary.Candidate>?>, onlineError: MutableState<String?>, showLrcSearch: MutableState<Boolean>) {
    // Builds the query as "artist - title", e.g. "A - B". It falls back to the bare title when the
    // artist is blank or artistOf throws. With no song the query is empty.
    onlineQuery.value = song?.let { s -> runCatching { MelvoStore.artistOf(s) }.getOrDefault("").let { a -> if (a.isBlank()) s.name else "${a} - ${s.name}" } } ?: ""
    // Results and errors from the last search are dropped so the dialog never opens showing stale
    // candidates.
    onlineCands.value = null
    onlineError.value = null
    showLrcSearch.value = true
}
fun pickCandidate(scope: CoroutineScope, playerState: State<PlayerState>, onlinePicking: MutableState<LrcLibrary.Candidate?>, onlineSearching: MutableState<Boolean>, context: Context, showLrcSearch: MutableState<Boolean>, playerLyricRev: MutableState<Int>, onlineError: MutableState<String?>, candidate: LrcLibrary.Candidate) {
    val id = playerState.value.songId
    // A non-null onlinePicking marks an import in flight. This guard stops repeated taps, or a tap
    // during a search, from starting a second import.
    if (id == null || onlinePicking.value != null || onlineSearching.value) return
    onlinePicking.value = candidate
    scope.launch {
        // The import runs on the IO dispatcher. The state writes that follow run back in the
        // caller's scope.
        val ok = withContext(Dispatchers.IO) {
            importOnlineLyrics(context, id, candidate)
        }
        // The busy marker is released whether or not the import succeeded, so another candidate
        // can be tried.
        onlinePicking.value = null
        if (ok) {
            showLrcSearch.value = false
            // Bumping the revision makes readers of playerLyricRev reload the lyrics. On failure
            // the dialog stays open and shows the error instead.
            playerLyricRev.value++
        } else onlineError.value = "导入失败，换一个试试"
    }
}
private fun openAlbum(navigate: (String, String?) -> Unit, song: Song) {
    navigate("album", song.albumId)
}
private fun openArtist(navigate: (String, String?) -> Unit, song: Song) {
    navigate("artist", MelvoStore.artistOf(song))
}
private fun openAlbumAlt(navigate: (String, String?) -> Unit, song: Song) {
    navigate("album", song.albumId)
}
private fun openArtistAlt(navigate: (String, String?) -> Unit, song: Song) {
    navigate("artist", MelvoStore.artistOf(song))
}
