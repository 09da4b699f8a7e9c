/*
 * Applies an online lyric candidate to a song through LrcLibrary and turns any exception into
 * false, so callers only ever see a Boolean.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import plan.jiyiho.cn.melvo.data.LrcLibrary

/** 应用所选的在线歌词候选；失败时返回 false。 */
@Suppress(
    "FunctionNaming", "LongParameterList", "TooGenericExceptionCaught",
    "CyclomaticComplexMethod", "CognitiveComplexMethod", "LongMethod",
)
internal class ApplyCandidateAction(
    private val ctx: Context,
    private val sid: String,
    private val c: LrcLibrary.Candidate,
) {
    @SuppressWarnings("LongMethod")
    suspend operator fun invoke(): Boolean = runCatching {
        LrcLibrary.applyCandidate(ctx, sid, c)
    }.getOrDefault(false)
}
