package plan.jiyiho.cn.melvo.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the snapshot on the IO dispatcher. Failure is non-fatal and ignored.
internal suspend fun saveSnapshotAsync(ctx: Context?, d: AppData) {
    // A null ctx throws inside runCatching, so the snapshot is skipped.
    runCatching { withContext(Dispatchers.IO) { MelvoStore.writeSnapshot(ctx!!, d) } }
}
