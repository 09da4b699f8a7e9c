package plan.jiyiho.cn.melvo

import android.os.Environment
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import melvo.stubs.MediaStoreStandIn
import plan.jiyiho.cn.melvo.data.MelvoStore

/**
 * The start (see README): MainActivity under Robolectric on the stand-ins of stubs/, with the audio
 * files of the folder -Dmelvo.music on the device's storage (three generated songs when none is
 * given), taken through onboarding as a user takes it. The screen after launch and after entering
 * the library is written to target/start-splash.*, start-launch.* and start-library.* (PNG and text).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun tap(text: String) = Screen.tap(compose, text)

    @Test fun launchesAndOnboardsIntoTheLibrary() {
        val given = System.getProperty("melvo.music")?.takeIf { it.isNotBlank() }?.let(::File)
        if (given != null) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            given.listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(TestMusic.music, it.name), true) }
            MediaStoreStandIn.install(AppRestart.app, Environment.getExternalStorageDirectory())
        } else {
            TestMusic.device("a.wav" to listOf("晴天", "周末乐队", "夏日"), "b.wav" to listOf("雨夜", "周末乐队", "夏日"),
                "c.wav" to listOf("Morning", "Solo", "Single"))
        }
        val activity = Screen.launch(granted = false, onboarded = false)
        Screen.answerPermission(activity.get(), allow = false) // the notification permission, asked at launch
        Screen.run(compose, 300)
        Screen.save(compose, activity.get(), "start-splash")
        Screen.run(compose, 3000)
        Screen.save(compose, activity.get(), "start-launch")
        assertTrue(Screen.text(compose).contains("允许访问"))

        tap("下一步"); tap("继续"); tap("允许访问")
        Screen.answerPermission(activity.get(), allow = true)
        Screen.run(compose, 900)
        tap("下一步"); tap("下一步"); tap("进入我的音乐空间")
        Screen.run(compose, 4000)
        Screen.save(compose, activity.get(), "start-library")

        val state = MelvoStore.state.value
        assertTrue(state.onboarded)
        assertTrue(state.songs.isNotEmpty())
        if (given == null) assertTrue(Screen.text(compose).toString(), Screen.text(compose).containsAll(listOf("晴天", "音乐", "曲库")))
    }
}
