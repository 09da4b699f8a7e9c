package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.melvo.data.LrcLibrary

/** Online LRC fetch on the IO dispatcher → populate result list; clear searching flag. */
internal suspend fun searchOnlineLrc(
  q: String,
  onlineResults: MutableState<List<LrcLibrary.Candidate>?>,
  onlineSearching: MutableState<Boolean>,
) {
  // Any failure from searchCandidates becomes an empty list, so the searching flag below is still
  // cleared.
  val results = withContext(Dispatchers.IO) { runCatching { LrcLibrary.searchCandidates(q) }.getOrElse { emptyList() } }
  onlineResults.value = results
  onlineSearching.value = false
}
