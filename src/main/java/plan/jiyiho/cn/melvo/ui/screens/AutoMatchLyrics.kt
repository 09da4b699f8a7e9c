/*
 * Wraps LrcLibrary.autoMatch so that any exception it throws becomes false instead of reaching the
 * calling coroutine.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import plan.jiyiho.cn.melvo.data.LrcLibrary
import plan.jiyiho.cn.melvo.data.Song

/** 自动匹配歌词，出错时返回 false。 */
internal suspend fun autoMatchLyrics(ctx: Context, song: Song, artist: String): Boolean {
    return kotlin.runCatching { LrcLibrary.autoMatch(ctx, song, artist) }.getOrDefault(false)
}
