/*
 * Drives the whole Compose UI through Robolectric with native graphics on a 400×860 dp screen.
 * Each test launches with three 90 s songs: 晴天 by 周杰伦 on 叶惠美, and 雨夜 and 晚风 by 周末乐队 on 夏日, where
 * only 晚风 has the genre 民谣. Taps, drags and long presses go through the Screen helpers, which also
 * advance the clock. The results are then read back from PlayerController.state, MelvoStore or the
 * texts on screen. After each test the screen is closed and the player is reset.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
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
import plan.jiyiho.cn.melvo.Speaker
import plan.jiyiho.cn.melvo.TestMusic
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player
import plan.jiyiho.cn.melvo.player.PlayerController

/** Home, the Library's tabs, detail pages, Search, likes and the Loved list, as a user browses them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class BrowseTest {
    /**
     * An empty compose rule is used because Screen.launch starts the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private fun tap(text: String) = Screen.tap(compose, text)
    /**
     * Clicks the node whose content description is the icon's name, such as "Outlined.Search",
     * then runs the UI for 900 ms.
     */
    private fun icon(name: String) { compose.onNodeWithContentDescription(name).performClick(); Screen.run(compose, 900) }
    private fun text() = Screen.text(compose)
    /** Slides the library's tab lens from the current tab onto [label]. */
    private fun tab(label: String) {
        // Both the drag's start and its target are measured from the first "歌曲" node, which is the
        // tab lens.
        val from = compose.onAllNodesWithText("歌曲").onFirst().fetchSemanticsNode().boundsInRoot
        val to = compose.onAllNodesWithText(label).onFirst().fetchSemanticsNode().boundsInRoot.center
        // moveTo expects coordinates relative to the dragged node. Subtracting the lens's top-left
        // turns the target's root position into that local position.
        compose.onAllNodesWithText("歌曲").onFirst().performTouchInput { down(center); moveTo(to - from.topLeft); up() }
        Screen.run(compose, 900)
    }
    /**
     * Reads the player's state fresh on each use.
     */
    private val st get() = PlayerController.state.value

    @Before fun music() {
        TestMusic.device("a.wav" to listOf("晴天", "周杰伦", "叶惠美"), "b.wav" to listOf("雨夜", "周末乐队", "夏日"),
            "c.wav" to listOf("晚风", "周末乐队", "夏日", "民谣"), seconds = 90)
        Screen.launch(); Screen.run(compose, 3000)
    }

    @After fun stop() { Screen.close(); AppRestart.player() }

    @Test fun anAlbumAndAnArtistOpenFromTheLibraryAndPlay() {
        // The album 夏日 holds 雨夜 and 晚风, so its page lists both, and playing all queues exactly
        // these two.
        Screen.tap(compose, "曲库", 2000); tab("专辑"); tap("夏日")
        assertTrue(text().toString(), text().containsAll(listOf("播放全部", "雨夜", "晚风")))
        tap("播放全部")
        // The queue is compared as a set, so the order of the two songs is not part of the check.
        assertEquals(setOf("雨夜", "晚风"), st.queue.map { MelvoStore.song(it)!!.name }.toSet())
        Screen.back(compose); tab("歌手"); tap("周杰伦")
        assertTrue(text().toString(), text().contains("晴天"))
    }

    @Test fun searchFindsASongPlaysItAndKeepsTheQuery() {
        icon("Outlined.Search")
        // The query is typed into the first node that accepts text input.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("晚风"); Screen.run(compose, 900)
        // The last node showing "晚风" is clicked, which is taken to be the search result.
        compose.onAllNodesWithText("晚风").onLast().performClick(); Screen.run(compose, 900)
        assertEquals("晚风", MelvoStore.song(st.songId!!)!!.name)
        // The played search must be kept as the only recent query.
        assertEquals(listOf("晚风"), MelvoStore.recentQueries())
    }

    @Test fun aSongLikedInThePlayerIsInFavourites() {
        Screen.openPlayer(compose, "晴天")
        // The heart in the player likes the song that is playing.
        icon("Outlined.Favorite")
        Screen.back(compose); tap("歌单"); tap("我的收藏")
        assertTrue(MelvoStore.song(st.songId!!)!!.liked)
        assertTrue(text().toString(), text().containsAll(listOf("播放全部", "晴天")))
    }

    @Test fun songsPlayedThroughTenTimesAreLoved() {
        val id = MelvoStore.state.value.songs.first { it.name == "雨夜" }.id
        // Ten full plays are recorded directly in the store, without playback, to make 雨夜 one of
        // the loved songs.
        repeat(10) { MelvoStore.addFullPlay(id) }
        tap("歌单"); tap("爱不释耳")
        assertTrue(text().toString(), text().containsAll(listOf("近期你爱听的歌，尽收于此处。", "雨夜")))
    }

    @Test fun theFolderAndGenreTabsOpenTheirPages() {
        // All three files sit in the "Music" folder. Only 晚风 carries the genre 民谣.
        Screen.tap(compose, "曲库", 2000); tab("文件夹"); tap("Music")
        assertTrue(text().toString(), text().containsAll(listOf("晴天", "雨夜", "晚风")))
        Screen.back(compose); tab("流派"); tap("民谣")
        assertTrue(text().toString(), text().contains("晚风") && !text().contains("晴天"))
    }

    @Test fun songsPickedInTheLibraryArePlayedAndLikedTogether() {
        Screen.tap(compose, "曲库", 2000)
        // A long press on 晴天 starts a selection, and the tap on 雨夜 adds it to that selection. The
        // outlined heart then likes both songs together.
        compose.onAllNodesWithText("晴天").onFirst().performTouchInput { longClick() }; Screen.run(compose, 900)
        tap("雨夜")
        icon("Outlined.FavoriteBorder")
        assertEquals(setOf("晴天", "雨夜"), MelvoStore.state.value.songs.filter { it.liked }.map { it.name }.toSet())
        compose.onAllNodesWithText("晴天").onFirst().performTouchInput { longClick() }; Screen.run(compose, 900)
        tap("雨夜"); icon("Outlined.PlayArrow")
        assertEquals(setOf("晴天", "雨夜"), st.queue.map { MelvoStore.song(it)!!.name }.toSet())
    }

    @Config(shadows = [Speaker::class])
    @Test fun homesRecentTileOpensTheHistoryWhichShufflesAndASongsSheetOpensItsAlbum() {
        // Playing 雨夜 with the clock run for 12 s puts one play in the history, so the recent tile
        // lists it. The shuffle then starts a queue holding only 雨夜.
        Screen.tap(compose, "雨夜", 12_000); PlayerController.togglePlay()   // ten seconds heard: one play in the history
        tap("最近听过")
        assertTrue(text().toString(), text().containsAll(listOf("雨夜", "随机")))
        tap("随机")
        assertTrue(st.shuffle)
        assertEquals(listOf("雨夜"), st.queue.map { MelvoStore.song(it)!!.name })
        Screen.back(compose)
        Screen.tap(compose, "曲库", 2000)
        // Opens the sheet of the first song row in the library. "详情" there must lead to the album
        // 夏日 with both of its songs.
        compose.onAllNodesWithContentDescription("Outlined.MoreVert").onFirst().performClick(); Screen.run(compose, 900)
        tap("详情")
        assertTrue(text().toString(), text().containsAll(listOf("播放全部", "夏日", "雨夜", "晚风")))
    }

    @Test fun theSongsTabSortedByPlaysPlaysTheMostPlayedFirst() {
        val id = MelvoStore.state.value.songs.first { it.name == "晴天" }.id
        // Three plays for 晴天 are recorded through the store. Re-sorting by play count must then
        // put it first in the played queue.
        repeat(3) { MelvoStore.addPlay(id) }
        Screen.tap(compose, "曲库", 2000); tap("最近添加"); tap("播放次数"); tap("播放全部")
        assertEquals("晴天", MelvoStore.song(st.queue.first())!!.name)
    }
}
