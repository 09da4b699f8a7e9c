/*
 * Checks the full player's screens through Compose: lyrics from an .lrc beside the file, from the
 * server, from a searched candidate or from a picked file; the player styles; the queue sheet; the
 * lyric view's extra lines; the background settings; and offline mode. start writes an .lrc for 晴天
 * and two lrclib answers on the server: one that matches 夜曲, and one for another singer's 雨夜 at
 * 240 s. It also clears LrcLibrary's private cache and its set of songs already tried online,
 * since that object outlives a test. Most tests launch, open the player on a song and go through
 * the tabs by their visible labels. They then check the player's state, the stored settings or the
 * server's request log.
 */
package plan.jiyiho.cn.melvo.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import java.io.File
import melvo.stubs.ServerStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import plan.jiyiho.cn.melvo.data.LrcLibrary
import plan.jiyiho.cn.melvo.player
import plan.jiyiho.cn.melvo.player.PlayerController

/** The full player's lyric view as a user opens it: lyrics beside the file, found online, or picked from candidates. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class PlayerScreenTest {
    /**
     * An empty compose rule is used because Screen.launch starts the activity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ServerStandIn
    private fun text() = Screen.text(compose)

    @Before fun start() {
        val files = TestMusic.device("a.wav" to listOf("晴天", "周杰伦", "叶惠美"), "b.wav" to listOf("夜曲", "周杰伦", "十一月的萧邦"),
            "c.wav" to listOf("雨夜", "周末乐队", "夏日"), seconds = 90)
        // The .lrc has the same base name as a.wav (晴天) and sits in its folder. It has lines at
        // 1.00 s and 3.50 s.
        File(files[0].parentFile, "a.lrc").writeText("[00:01.00]故事的小黄花\n[00:03.50]从出生那年就飘着\n")
        val data = File(AppRestart.app.cacheDir, "server").apply { deleteRecursively() }
        File(data, "lrclib").mkdirs(); File(data, "amll").mkdirs()
        // This answer matches 夜曲 by title, artist and the 90 s length, so the song finds it online
        // without any search.
        File(data, "lrclib/1.json").writeText(JSONObject().put("trackName", "夜曲").put("artistName", "周杰伦").put("duration", 90)
            .put("syncedLyrics", "[00:00.50]一群嗜血的蚂蚁\n[00:02.00]被腐肉所吸引\n").toString())
        // another singer's song of the same name, far too long to be matched on its own
        File(data, "lrclib/2.json").writeText(JSONObject().put("trackName", "雨夜").put("artistName", "别的歌手").put("duration", 240)
            .put("syncedLyrics", "[00:01.00]雨一直下\n").toString())
        // The server serves the files under data and logs request paths in server.requests.
        server = ServerStandIn(data).also { it.pointApp() }
        fun field(name: String) = LrcLibrary::class.java.getDeclaredField(name).apply { isAccessible = true }.get(LrcLibrary)
        (field("onlineTried") as MutableSet<*>).clear(); (field("cache") as MutableMap<*, *>).clear()
    }

    @After fun stop() { Screen.close(); server.close(); AppRestart.player() }

    /** Launches, opens the player on [title] (paused) and turns to its lyrics. */
    private fun lyricsOf(title: String) {
        Screen.launch(); Screen.run(compose, 3000)
        Screen.openPlayer(compose, title)
        Screen.tap(compose, "歌词", 2000)
    }

    @Test fun lyricsBesideTheFileShowAndATappedLineSeeksToIt() {
        lyricsOf("晴天")
        // Both lines of the .lrc beside the file must show on the lyric page.
        assertTrue(text().toString(), text().containsAll(listOf("故事的小黄花", "从出生那年就飘着")))
        Screen.tap(compose, "从出生那年就飘着")
        assertEquals(3f, PlayerController.state.value.posSec, 0.01f)
    }

    @Test fun lyricsAreFoundOnlineForASongWithout() {
        lyricsOf("夜曲")
        assertTrue(text().toString(), text().contains("一群嗜血的蚂蚁"))
        // The first request that is not an update check must go to lrclib's "/api/get".
        assertEquals("/api/get", server.requests.first { !it.startsWith("/update/") })   // after the launch's update check
    }

    @Test fun aCandidateFoundBySearchingBecomesTheSongsLyrics() {
        lyricsOf("雨夜")
        // The only server entry for 雨夜 is by another singer at 240 s, so nothing is matched on its
        // own.
        assertTrue(text().toString(), text().contains("暂无歌词"))
        Screen.tap(compose, "搜索歌词", 2000)
        // Searching lists that entry, with its 240 s shown as "4:00". Picking it makes its line
        // the song's lyrics.
        assertTrue(text().toString(), text().contains("4:00"))
        Screen.tap(compose, "4:00", 2000)
        assertTrue(text().toString(), text().contains("雨一直下"))
    }

    @Test fun thePlayerStyleChosenInSettingsIsThePlayersLayout() {
        Screen.launch(); Screen.run(compose, 3000)
        // Choosing "原生" stores playerStyle 1.
        Screen.tap(compose, "设置"); Screen.tap(compose, "播放与音效"); Screen.tap(compose, "播放器样式"); Screen.tap(compose, "原生")
        assertEquals(1, plan.jiyiho.cn.melvo.data.MelvoStore.state.value.settings.playerStyle)
        Screen.back(compose); Screen.back(compose); Screen.tap(compose, "音乐")
        Screen.openPlayer(compose, "雨夜")
        // In this style the player shows "artist · album" and has no "正在播放" label.
        assertTrue(text().toString(), text().contains("周末乐队 · 夏日") && !text().contains("正在播放"))
    }

    @Test fun theQueueSheetMovesAndClearsEntries() {
        lyricsOf("夜曲")
        Screen.tap(compose, "队列")
        val before = PlayerController.state.value.queue
        // Selects the first queue entry by its title. The last matching node is used, since the
        // title can appear more than once on screen.
        compose.onAllNodesWithText(plan.jiyiho.cn.melvo.data.MelvoStore.song(before[0])!!.name).onLast().performClick(); Screen.run(compose, 900)
        Screen.tap(compose, "下移")
        // "下移" swaps the selected first entry with the second. The rest of the queue is unchanged.
        assertEquals(listOf(before[1], before[0]) + before.drop(2), PlayerController.state.value.queue)
        // The second "清空" is the confirm button. After clearing, only the playing song stays in
        // the queue.
        Screen.tap(compose, "清空"); compose.onAllNodesWithText("清空").onLast().performClick(); Screen.run(compose, 900)
        assertEquals(listOf(PlayerController.state.value.songId), PlayerController.state.value.queue)
    }

    @Test fun theClassicEditorRemovesABottomAction() {
        Screen.launch(); Screen.run(compose, 3000)
        // Starts 晴天 and pauses it, so the style editor has a current song to show.
        Screen.tap(compose, "晴天", 0); PlayerController.togglePlay(); Screen.run(compose, 500) // the editor shows the current song
        Screen.tap(compose, "设置"); Screen.tap(compose, "播放与音效"); Screen.tap(compose, "播放器样式")
        Screen.tap(compose, "自定义经典样式", 1500); Screen.tap(compose, "移除")
        // The editor's "移除" clears bottomLyric and offers "加回" in its place.
        assertEquals(false, plan.jiyiho.cn.melvo.data.MelvoStore.state.value.settings.bottomLyric)
        assertTrue(text().toString(), text().contains("加回"))
    }

    @Test fun aLrcFilePickedFromTheDeviceBecomesTheSongsLyrics() {
        lyricsOf("雨夜")
        Screen.tap(compose, "本地歌词"); Screen.tap(compose, "选择文件")
        val lrc = File(AppRestart.app.cacheDir, "picked.lrc").apply { writeText("[00:02.00]窗外的雨\n") }
        val activity = Screen.current
        // The file picker is answered by hand: the pending activity-for-result gets RESULT_OK with
        // the .lrc's file URI.
        val asked = org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult
        org.robolectric.Shadows.shadowOf(activity).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
            android.content.Intent().setData(android.net.Uri.fromFile(lrc)))
        Screen.run(compose, 1500)
        assertTrue(text().toString(), text().contains("窗外的雨"))
    }

    @Test fun theLyricViewAddsRomanisationThenTranslationAndTheSourceSheetPlaysTheFavourites() {
        // Three lines share the 1.00 s timestamp: the lyric, an English translation and a
        // romanisation. Only the first shows until the view is switched.
        File(TestMusic.music, "a.lrc").writeText("[00:01.00]故事的小黄花\n[00:01.00]The little yellow flower\n[00:01.00]gushi de xiao huanghua\n")
        lyricsOf("晴天")
        // Likes 夜曲 and keeps its id, so the favourites played later hold just this song.
        val liked = plan.jiyiho.cn.melvo.data.MelvoStore.let { store -> store.state.value.songs.first { it.name == "夜曲" }.id.also(store::toggleLike) }
        assertFalse(text().toString(), text().contains("gushi de xiao huanghua") || text().contains("The little yellow flower"))
        // The Article icon adds the romanised line. The Translate icon then adds the translation.
        compose.onNodeWithContentDescription("AutoMirrored.Outlined.Article").performClick(); Screen.run(compose, 900)
        assertTrue(text().toString(), text().contains("gushi de xiao huanghua"))
        compose.onNodeWithContentDescription("Outlined.Translate").performClick(); Screen.run(compose, 900)
        assertTrue(text().toString(), text().contains("The little yellow flower"))
        // The source sheet opened from "正在播放" plays 我的收藏, which replaces the queue and the source.
        Screen.tap(compose, "正在播放"); Screen.tap(compose, "我的收藏")
        assertEquals(listOf(liked), PlayerController.state.value.queue)
        assertEquals("我的收藏", PlayerController.state.value.source)
    }

    @Test fun theSplitStyleShowsTheSongItsLyricsAndTheQueueOnItsTabs() {
        Screen.launch(); Screen.run(compose, 3000)
        // "分栏" sets the split layout with its 正在播放, 歌词 and 待播 tabs.
        Screen.tap(compose, "设置"); Screen.tap(compose, "播放与音效"); Screen.tap(compose, "播放器样式"); Screen.tap(compose, "分栏")
        Screen.back(compose); Screen.back(compose); Screen.tap(compose, "音乐")
        Screen.openPlayer(compose, "晴天")
        assertTrue(text().toString(), text().containsAll(listOf("正在播放", "歌词", "待播", "周杰伦 · 叶惠美")))
        Screen.tap(compose, "歌词", 2000); Screen.tap(compose, "从出生那年就飘着")
        // Here the tapped line at 00:03.50 seeks to 3.5 s.
        assertEquals(3.5f, PlayerController.state.value.posSec, 0.01f)
        Screen.tap(compose, "待播")
        // The 待播 tab lists the other two songs.
        assertTrue(text().toString(), text().containsAll(listOf("夜曲", "雨夜")))
    }

    @Test fun theFlowingCoverBackgroundAndItsMotionChosenInAppearanceAreKeptForThePlayer() {
        Screen.launch(); Screen.run(compose, 3000)
        Screen.tap(compose, "设置"); Screen.tap(compose, "外观"); Screen.tap(compose, "播放页动态背景"); Screen.tap(compose, "流动封面")
        // "流动封面" and "极光" are stored as playerBg 2 and playerMotion 1.
        Screen.tap(compose, "流动动效"); Screen.tap(compose, "极光")
        plan.jiyiho.cn.melvo.data.MelvoStore.state.value.settings.let { assertEquals(2 to 1, it.playerBg to it.playerMotion) }
        Screen.back(compose); Screen.tap(compose, "音乐")
        Screen.openPlayer(compose, "晴天")
        assertTrue(text().toString(), text().contains("正在播放"))
    }

    @Test fun inOfflineModeChosenInMusicAndDataNoLyricsAreFetched() {
        Screen.launch(); Screen.run(compose, 3000)
        // "离线" is picked under 软件模式, after the launch's update check has already been made.
        Screen.tap(compose, "设置"); Screen.tap(compose, "音乐与数据"); Screen.tap(compose, "软件模式"); Screen.tap(compose, "离线")
        Screen.back(compose); Screen.tap(compose, "音乐")
        Screen.openPlayer(compose, "夜曲"); Screen.tap(compose, "歌词", 2000)
        // 夜曲's lyrics exist on the server, so showing "暂无歌词" means no lookup was made.
        assertTrue(text().toString(), text().contains("暂无歌词"))
        // only the launch's update check, made before going offline
        assertTrue(server.requests.toString(), server.requests.all { it.startsWith("/update/") })
    }
}
