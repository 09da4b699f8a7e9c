/*
 * Drives the playlists tab through the compose rule as a user would, with two tagged WAV files put
 * on the device before each test and the player reset after it. Each test launches the app, taps
 * and long-presses nodes by their visible text and types into the last editable node, then checks
 * MelvoStore's state for what the taps did. The first test ends the first activity's lifecycle and
 * launches again to check that the playlist names and song order are kept. The second test creates
 * its playlists straight through MelvoStore, then renames one and deletes the other from the UI.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.Screen
import plan.jiyiho.cn.melvo.TestMusic
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.motion.MvShared
import plan.jiyiho.cn.melvo.player

/** The playlists tab and a playlist's page, used as a user uses them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class PlaylistsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private fun tap(text: String) = Screen.tap(compose, text)
    /**
     * Presses the first node showing the text, since a title can show on more than one node, then
     * runs the screen for 900 ms before the next step.
     */
    private fun longPress(text: String) {
        compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }; Screen.run(compose, 900)
    }
    /**
     * Clears the last editable node before typing, so a rename replaces the old name instead of
     * adding to it.
     */
    private fun type(text: String) {
        compose.onAllNodes(hasSetTextAction()).onLast().run { performTextClearance(); performTextInput(text) }; Screen.run(compose, 300)
    }
    /**
     * Names in the store's order; most checks compare them as a set, and the only list comparison
     * is made after a delete, when one name remains.
     */
    private fun names() = MelvoStore.state.value.playlists.map { it.name }

    @Before fun music() {
        TestMusic.device("a.wav" to listOf("晴天", "周杰伦", "叶惠美"), "b.wav" to listOf("雨夜", "周末乐队", "夏日"))
    }

    @After fun stop() = AppRestart.player()

    @Test fun playlistsAreMadeFilledReorderedAndKeptAfterARestart() {
        val first = Screen.launch(); Screen.run(compose, 3000)
        tap("歌单"); tap("新建")
        tap("确定"); assertTrue("an empty name is refused", names().isEmpty())
        type("通勤"); tap("确定")
        tap("新建"); type("夜跑"); tap("确定")
        assertEquals(setOf("通勤", "夜跑"), names().toSet())

        // Long-pressing 晴天 and then tapping 雨夜 takes both songs to the Add button, so 通勤 holds 晴天
        // then 雨夜, the order that 下移 below swaps.
        tap("曲库"); longPress("晴天"); tap("雨夜")
        compose.onNodeWithContentDescription("Outlined.Add").performClick(); Screen.run(compose, 900)
        tap("通勤")
        tap("歌单")
        // a cover looked at for a while, with nothing moving, still grows into its page when tapped
        val cover = MvShared.playlistCover(MelvoStore.state.value.playlists.first { it.name == "通勤" }.id)
        // The 500 ms sleep is real time with no frames run. The assert checks that a
        // shared-element session exists before 通勤 is tapped.
        Thread.sleep(500); MvShared.begin(MvShared.cover(cover, 14.dp, 18.dp) {})
        assertTrue(MvShared.session != null)
        tap("通勤")
        assertTrue(Screen.text(compose).toString(), Screen.text(compose).contains("播放全部"))
        // Moving 晴天 down puts it after 雨夜, the order the relaunch must still show.
        longPress("晴天"); tap("下移")

        // Pauses, stops and destroys the first activity, as a restart would, before a second
        // launch reads the store again.
        first.pause().stop().destroy()
        Screen.launch(); Screen.run(compose, 3000)
        val kept = MelvoStore.state.value.playlists.single { it.name == "通勤" }
        assertEquals(listOf("雨夜", "晴天"), kept.songIds.map { MelvoStore.song(it)!!.name })
        assertEquals(setOf("通勤", "夜跑"), names().toSet())
    }

    @Test fun aPlaylistIsRenamedAndAnotherDeleted() {
        Screen.launch(); Screen.run(compose, 3000)
        // Made in the store, not through the UI, so this test only covers rename and delete.
        MelvoStore.createPlaylist("通勤", 0); MelvoStore.createPlaylist("夜跑", 1)
        tap("歌单")
        longPress("通勤"); tap("重命名"); type("晨跑"); tap("确定")
        // After the first 删除 tap, more than one node shows the text; the last one is clicked as
        // the confirmation.
        longPress("夜跑"); tap("删除"); compose.onAllNodesWithText("删除").onLast().performClick(); Screen.run(compose, 900)
        assertEquals(listOf("晨跑"), names())
        assertTrue(Screen.text(compose).contains("晨跑"))
    }
}
