/*
 * Registers a content observer on the device's external audio collection from an IO thread, so
 * that any reported change, including changes under descendant URIs, asks MelvoStore for a rescan.
 */
package plan.jiyiho.cn.melvo.data

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Watches the MediaStore audio collection and schedules a rescan on every change. */
suspend fun observeMediaStore(context: Context) {
    withContext(Dispatchers.IO) {
        // Any exception thrown during registration is swallowed, so the caller returns normally
        // and simply gets no observer.
        runCatching {
            val resolver = context.applicationContext.contentResolver
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            resolver.registerContentObserver(
                uri,
                true,
                object : ContentObserver(Handler(Looper.getMainLooper())) {
                    override fun onChange(selfChange: Boolean) {
                        MelvoStore.scheduleRescan()
                    }
                }
            )
        }
    }
}
