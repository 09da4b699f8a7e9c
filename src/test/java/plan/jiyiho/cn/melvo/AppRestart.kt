package plan.jiyiho.cn.melvo

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.melvo.data.AppData
import plan.jiyiho.cn.melvo.data.MelvoStore

/**
 * Robolectric keeps singletons between tests and inside one test: this puts MelvoStore back to a
 * fresh process's state (prefs and files stay), as a restart of the app does.
 */
object AppRestart {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun store() {
        val c = MelvoStore::class.java
        fun set(name: String, v: Any?) = c.getDeclaredField(name).apply { isAccessible = true }.set(null, v)
        fun clear(name: String) = (c.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        set("prefs", null); set("appContext", null)
        set("launchScanStarted", false); set("scanCompletedSession", false); set("scanInFlight", false)
        clear("externalSongs"); clear("externalAlbums")
        @Suppress("UNCHECKED_CAST")
        (c.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<AppData>).value = AppData()
    }

    /** Lets the main looper and the IO dispatcher run until [done] holds or [ms] pass. */
    fun idleUntil(ms: Long = 5_000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
