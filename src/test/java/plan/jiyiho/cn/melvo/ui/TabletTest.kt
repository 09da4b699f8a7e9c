/*
 * Runs the app in a 1280 by 800 dp landscape window and checks two wide layouts: the queue aside
 * opened from the 播放队列 button, and settings showing a section beside its list. The queue test
 * starts 晴天 from the library with 90-second songs, toggles play, then reads both the aside's text
 * and PlayerController's queue. The settings test opens About, then a sound page, and checks that
 * labels from the list and from the open page are on screen together.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.Screen
import plan.jiyiho.cn.melvo.TestMusic
import plan.jiyiho.cn.melvo.player
import plan.jiyiho.cn.melvo.player.PlayerController

/** The wide landscape window (pad shell): the bottom chrome's queue button opens the queue aside; settings in two panes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class TabletTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() { Screen.close(); AppRestart.player() }

    @Test fun theQueueButtonOpensTheQueueAsideAndItPlaysAnEntry() {
        TestMusic.device("a.wav" to listOf("晴天", "周杰伦", "叶惠美"), "b.wav" to listOf("雨夜", "周末乐队", "夏日"), seconds = 90)
        Screen.launch(); Screen.run(compose, 3000)
        // Tapping 晴天 with no wait and toggling play queues both device songs, which 2 首 · 默认队列
        // counts.
        Screen.tap(compose, "晴天", 0); PlayerController.togglePlay(); Screen.run(compose, 1000)
        // More than one node can carry this description; the first one is clicked.
        compose.onAllNodesWithContentDescription("播放队列").onFirst().performClick(); Screen.run(compose, 1200)
        val text = Screen.text(compose)
        assertTrue(text.toString(), text.containsAll(listOf("清空队列", "2 首 · 默认队列")))
        assertEquals(2, PlayerController.state.value.queue.size)
    }

    @Test fun settingsOpenEachSectionBesideTheListInTwoPanes() {
        TestMusic.device("a.wav" to listOf("晴天", "周杰伦", "叶惠美"))
        Screen.launch(); Screen.run(compose, 3000)
        Screen.tap(compose, "设置"); Screen.tap(compose, "关于 MELVO")
        // 音乐与数据 comes from the section list and 版本更新 from About, so both panes are shown.
        Screen.text(compose).let { assertTrue(it.toString(), it.containsAll(listOf("音乐与数据", "版本更新", "加入官方 QQ 群"))) }
        Screen.tap(compose, "播放与音效"); Screen.tap(compose, "音效与倍速")
        Screen.text(compose).let { assertTrue(it.toString(), it.containsAll(listOf("处理状态", "预设音效"))) }
    }
}
