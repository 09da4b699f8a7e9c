package plan.jiyiho.cn.melvo

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import plan.jiyiho.cn.melvo.AppRestart.idleUntil
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.UpdateCheck

/** MainActivity started as Android starts it, and what its screen shows. */
object Screen {
    /** A fresh process (store and player as new) with the audio permission granted, then MainActivity launched. */
    fun launch(intent: Intent? = null, granted: Boolean = true, onboarded: Boolean = granted): ActivityController<MainActivity> {
        AppRestart.store(); AppRestart.player()
        // a new process: no update check made yet
        UpdateCheck.javaClass.getDeclaredField("launched").apply { isAccessible = true }.set(UpdateCheck, false)
        UpdateCheck.javaClass.getDeclaredMethod("setPhase", UpdateCheck.Phase::class.java).apply { isAccessible = true }
            .invoke(UpdateCheck, UpdateCheck.Phase.IDLE)
        UpdateCheck.closeDialog()
        // a new process: no navigation morph armed from the last run
        plan.jiyiho.cn.melvo.ui.motion.NavMorph.let { m ->
            m.origin = null
            listOf("slotEntry", "slotRect").forEach { m.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(m, null) }
        }
        if (onboarded) { MelvoStore.init(AppRestart.app); MelvoStore.setOnboarded(); AppRestart.store() }
        if (granted) shadowOf(AppRestart.app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        return (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().also { current = it.get(); launched = it }
    }

    private var launched: ActivityController<MainActivity>? = null

    /** Leaves the app (the activity is destroyed), so that no screen animation outlives the test. */
    fun close() { launched?.pause()?.stop()?.destroy(); launched = null }

    /** The activity last launched. */
    lateinit var current: MainActivity

    /** The system back press, as the user gives it. */
    fun back(compose: ComposeTestRule) {
        current.onBackPressedDispatcher.onBackPressed(); run(compose, 1200)
    }

    /** Answers the permission dialog that is up as the user does (allow or deny), through Android's own result path. */
    fun answerPermission(activity: Activity, allow: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission
        if (allow) shadowOf(AppRestart.app).grantPermissions(*asked.requestedPermissions)
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { result })
        Activity::class.java.getDeclaredMethod("dispatchActivityResult", String::class.java, Int::class.java, Int::class.java,
            Intent::class.java, String::class.java).apply { isAccessible = true }
            .invoke(activity, "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data, "answer")
    }

    /** Taps the first node showing [text] and lets the app's clock run for [ms]. */
    fun tap(compose: ComposeTestRule, text: String, ms: Long = 900) {
        compose.onAllNodesWithText(text).onFirst().performClick()
        run(compose, ms)
    }

    /**
     * Plays [title] from Home and pauses it at once (test songs would run out), then opens the player
     * by tapping the mini player, whose title is the last one on screen.
     */
    fun openPlayer(compose: ComposeTestRule, title: String) {
        tap(compose, title, 0)
        plan.jiyiho.cn.melvo.player.PlayerController.togglePlay(); run(compose, 500)
        compose.onAllNodesWithText(title).onLast().performClick(); run(compose, 1500)
    }

    /** Every text on screen, in layout order. */
    fun text(compose: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        // the screen and, above it, any popup (sheet, menu, dialog)
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Writes the screen as target/[name].png and its text as target/[name].txt. */
    fun save(compose: ComposeTestRule, activity: Activity, name: String) {
        File("target").mkdirs()
        val view = activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Robolectric's PixelCopy renders the window's render nodes (blur layers, shared backdrops) in hardware mode.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        PixelCopy.request(activity.window, bmp, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File("target/$name.txt").writeText(text(compose).joinToString("\n"))
    }

    /**
     * Runs the app's clock for [ms], frame by frame, with real time for the player's and the scan's
     * threads. The clock is driven by hand: the screens' endless animations never let it idle.
     */
    fun run(compose: ComposeTestRule, ms: Long) {
        compose.mainClock.autoAdvance = false
        // Compose's global snapshot watcher belongs to the first test's main looper under Robolectric,
        // so state written outside composition (taps, gestures) is announced here, as it is on a phone.
        idleUntil(ms, 50) { Snapshot.sendApplyNotifications(); compose.mainClock.advanceTimeBy(50); false }
    }
}

