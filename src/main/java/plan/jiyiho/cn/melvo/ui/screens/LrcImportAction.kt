/*
 * Imports a user-picked lyric file for a song. On the IO dispatcher it first tries to keep
 * persistable read access to the URI, then has LrcLibrary import it; the Boolean result then
 * drives the state updates.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plan.jiyiho.cn.melvo.data.LrcLibrary

/** 将所选的 .lrc 文件导入为当前歌曲的歌词。 */
@Suppress(
    "FunctionNaming", "LongParameterList", "TooGenericExceptionCaught",
    "CyclomaticComplexMethod", "CognitiveComplexMethod", "LongMethod",
)
internal class LrcImportAction(
    private val ctx: Context,
    private val sid: String,
    private val uri: Uri,
    private val lyricRev: MutableState<Int>,
    private val showImportLrc: MutableState<Boolean>,
    private val lrcError: MutableState<String?>,
) {
    @SuppressWarnings("LongMethod")
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) {
            // A failed permission request is discarded, so the import still runs on the current
            // grant.
            runCatching {
                ctx.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            LrcLibrary.importFromUri(ctx, sid, uri)
        }
        // Success raises the revision by one, e.g. 3 to 4, and closes the import dialog; failure
        // keeps it open and sets the error text.
        if (ok) {
            lyricRev.value = lyricRev.value + 1
            showImportLrc.value = false
        } else {
            lrcError.value = "未能识别歌词，请选择有效的 .lrc 文本文件"
        }
    }
}
