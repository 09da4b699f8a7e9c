/*
 * Drives MainActivity under Robolectric as a user would, using the Screen helpers. Each test
 * launches with a fresh store and player through Screen.launch. It then advances the clock by hand
 * with Screen.run and checks the texts gathered by Screen.text, or PlayerController.state for what
 * is playing. Before each test, two tagged WAVs by the same artist and album are put on device
 * storage. After each test the activity is destroyed and then the player is torn down, so neither
 * an engine nor a player coroutine reaches the next test.
 */
package plan.jiyiho.cn.melvo

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player.MelvoMusicService
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.AgreementUrlUser

/** The app shell as a user meets it: tabs, mini player, the player overlay, and the intents that open it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class MainActivityTest {
    /**
     * An empty rule launches no activity itself; Screen.launch builds MainActivity, and the rule
     * only finds the compose hierarchy that activity sets up.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Kept so a test can hand a real file to an ACTION_VIEW intent.
     */
    private lateinit var files: List<java.io.File>
    private fun text() = Screen.text(compose)

    /**
     * Ninety seconds instead of TestMusic's default eight, so a song started here keeps playing
     * through the seconds of clock a test runs.
     */
    @Before fun music() {
        files = TestMusic.device("a.wav" to listOf("晴天", "周末乐队", "夏日"), "b.wav" to listOf("雨夜", "周末乐队", "夏日"), seconds = 90)
    }

    /**
     * The activity is closed before the player is reset, so no screen is still observing the
     * player when its state is replaced.
     */
    @After fun stop() { Screen.close(); AppRestart.player() }

    @Test fun theFourTabsShowTheirPages() {
        // Three seconds of clock let the launch scan finish and Home fill with the two songs.
        Screen.launch(); Screen.run(compose, 3000)
        assertTrue(text().toString(), text().containsAll(listOf("最近添加", "晴天")))
        Screen.tap(compose, "曲库"); assertTrue(text().toString(), text().contains("雨夜"))
        Screen.tap(compose, "歌单"); assertTrue(text().toString(), text().contains("我的歌单"))
        // a touch on the left part of 设置's cell, off its label, still picks 设置
        val (c2, c3) = listOf("歌单", "设置").map { compose.onAllNodesWithContentDescription(it).onLast().fetchSemanticsNode().boundsInRoot.center }
        // The x lies 40% of the way from 设置's centre back towards 歌单's, so with centres at 250 and
        // 350 the tap lands at 310.
        compose.onRoot().performTouchInput { click(Offset(c3.x - 0.4f * (c3.x - c2.x), c3.y)) }; Screen.run(compose, 900)
        assertTrue(text().toString(), text().contains("外观"))
        Screen.tap(compose, "音乐"); assertTrue(text().contains("最近添加"))
    }

    @Test fun aSongPlaysIntoTheMiniPlayerWhichOpensAndClosesThePlayer() {
        val activity = Screen.launch(); Screen.run(compose, 3000)
        // Tapping the first 雨夜, which is on Home, starts it with Home's recent list as the source.
        Screen.tap(compose, "雨夜", 1500)
        assertEquals("最近添加", PlayerController.state.value.source)
        compose.onAllNodesWithText("雨夜").onLast().performClick(); Screen.run(compose, 1500) // the mini player's title
        assertTrue(text().toString(), text().containsAll(listOf("正在播放", "歌词", "队列")))
        // The back press closes the player overlay instead of leaving the app, so the queue tab
        // goes away while Home stays.
        activity.get().onBackPressedDispatcher.onBackPressed(); Screen.run(compose, 1500)
        assertFalse(text().contains("队列"))
        // Home's continue card on a phone: the song's artist and album stand below its cover
        compose.onAllNodesWithText("周末乐队 · 夏日").onFirst().assertIsDisplayed()
    }

    @Test fun aFileOpenedFromAnotherAppPlaysInTheOpenPlayer() {
        // files[0] is a.wav, tagged 晴天, opened as another app would open it.
        Screen.launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(files[0]), "audio/wav")); Screen.run(compose, 3000)
        assertEquals("外部播放", PlayerController.state.value.source)
        assertTrue(text().toString(), text().containsAll(listOf("正在播放", "晴天")))
    }

    @Test fun thePlaybackNotificationOpensThePlayerThenTheQueue() {
        val activity = Screen.launch(); Screen.run(compose, 3000)
        // Starting playback makes PlayerController start the service, and Robolectric records that
        // intent instead of running it.
        PlayerController.playFrom(MelvoStore.state.value.songs.map { it.id }, 0, "曲库"); Screen.run(compose, 1000)
        // the service as Android starts it, from the intent PlayerController handed to startService
        val service = Robolectric.buildService(MelvoMusicService::class.java, shadowOf(AppRestart.app).nextStartedService)
            .create().startCommand(0, 1).get()
        Screen.run(compose, 500)
        // The notification the service moved to the foreground with, whose title must match the
        // current song.
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(PlayerController.current()?.name, shown.extras.getString(Notification.EXTRA_TITLE))
        // what a tap starts reaches the running (singleTask) activity as a new intent
        fun tap(p: PendingIntent) { p.send(); activity.newIntent(shadowOf(AppRestart.app).nextStartedActivity); Screen.run(compose, 3000) }
        // The content intent opens the player without the queue, which is why 播放队列 must be absent.
        tap(shown.contentIntent)
        assertTrue(text().toString(), text().containsAll(listOf("正在播放", "歌词", "队列")) && !text().contains("播放队列"))
        // The action titled 播放队列 reaches the same activity, but this time it opens the queue.
        tap(shown.actions.single { it.title == "播放队列" }.actionIntent)
        assertTrue(text().toString(), text().contains("播放队列"))
        // newIntent replaces the activity's intent, so the target extra from the last tap is still
        // on it.
        assertTrue(activity.get().intent.hasExtra(MainActivity.EXTRA_OPEN_TARGET))
    }

    @Test fun onboardingsAgreementLinksOpenTheirPagesOrSayNoBrowserCanOpenThem() {
        // Neither granted nor onboarded, so onboarding is shown from its first page.
        val activity = Screen.launch(granted = false, onboarded = false)
        // Denies the permission request made at launch, so onboarding goes on without it.
        Screen.answerPermission(activity.get(), allow = false); Screen.run(compose, 3000)
        Screen.tap(compose, "下一步")
        val links = compose.onNodeWithText("用户协议", substring = true)
        // At 58% of the line's width the tap lands on the user agreement link, whose URL becomes
        // the started activity's data.
        links.performTouchInput { click(Offset(width * 0.58f, centerY)) }
        assertEquals(AgreementUrlUser, shadowOf(activity.get()).nextStartedActivity.dataString)
        // From here on, Robolectric throws ActivityNotFoundException for intents no activity
        // resolves, as on a device with no browser.
        shadowOf(AppRestart.app).checkActivities(true)
        // A link further right now finds no browser, and the app answers with a toast.
        links.performTouchInput { click(Offset(width * 0.9f, centerY)) }
        assertEquals("未找到可用的浏览器，无法打开链接", ShadowToast.getTextOfLatestToast())
    }
}
