/*
 * Wraps one chosen lyric candidate as a no-argument callback. Calling it sends the candidate to
 * pickCandidate, together with the coroutine scope, the player state, the context and the search
 * dialog's shared mutable states.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.melvo.data.LrcLibrary
import plan.jiyiho.cn.melvo.player.PlayerState

internal class PickCandidateAction(
  private val candidate: LrcLibrary.Candidate,
  private val ioScope: CoroutineScope,
  private val ps: State<PlayerState>,
  private val onlinePicking: MutableState<LrcLibrary.Candidate?>,
  private val onlineSearching: MutableState<Boolean>,
  private val ctx: Context,
  private val showLrcSearch: MutableState<Boolean>,
  private val lyricRev: MutableState<Int>,
  private val onlineError: MutableState<String?>,
) : () -> Unit {
  /**
   * The candidate is passed last here, while the constructor takes it first.
   */
  override fun invoke() = pickCandidate(ioScope, ps, onlinePicking, onlineSearching, ctx, showLrcSearch, lyricRev, onlineError, candidate)
}
