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
    fun idleUntil(ms: Long = 5_000, stepMs: Long = 20, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}

/** Ends the player as a process exit does: the engine is released and PlayerController starts over on its next init. */
fun AppRestart.player() {
    val c = plan.jiyiho.cn.melvo.player.PlayerController::class.java
    fun field(name: String) = c.getDeclaredField(name).apply { isAccessible = true }
    (field("scope").get(null) as kotlinx.coroutines.CoroutineScope).coroutineContext[kotlinx.coroutines.Job]?.children?.forEach { it.cancel() }
    // a player left by an earlier test belongs to that test's app, whose receivers are gone
    runCatching { (field("player").get(null) as androidx.media3.exoplayer.ExoPlayer?)?.release() }
    field("player").set(null, null)
    field("externalClaimed").set(null, false)
    @Suppress("UNCHECKED_CAST")
    listOf("_openPlayerTick", "_openQueueTick").forEach { (field(it).get(null) as MutableStateFlow<Int>).value = 0 }
    @Suppress("UNCHECKED_CAST")
    (field("_state").get(null) as MutableStateFlow<plan.jiyiho.cn.melvo.player.PlayerState>).value = plan.jiyiho.cn.melvo.player.PlayerState()
    plan.jiyiho.cn.melvo.player.EqEngine::class.java.getDeclaredField("eq").apply { isAccessible = true }.set(null, null)
}
