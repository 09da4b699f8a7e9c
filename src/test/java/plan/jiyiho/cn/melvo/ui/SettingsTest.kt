/*
 * Runs the settings pages end to end against two tagged songs and a ServerStandIn serving files
 * from a fresh folder under the cache directory, to which the app is pointed before each test.
 * Tests tap through the pages by their labels, then check MelvoStore settings, PlayerController
 * state, started intents, toasts or files on disk. Checks that a setting was kept reset the store
 * and call init again instead of relaunching. The update tests publish app.json before launch; the
 * download test then does DownloadManager's part by hand, writing the served file to the request's
 * destination and broadcasting that the download completed.
 */
package plan.jiyiho.cn.melvo.ui

import android.content.pm.PackageInfo
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import melvo.stubs.ServerStandIn
import org.json.JSONArray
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.Screen
import plan.jiyiho.cn.melvo.Speaker
import plan.jiyiho.cn.melvo.TestMusic
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.UpdateCheck
import plan.jiyiho.cn.melvo.player
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.components.AgreementUrlPrivacy
import plan.jiyiho.cn.melvo.ui.components.QqGroupUrl

/** The settings tab and the pages it opens: appearance, scan, sound and About with its update check. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: ServerStandIn
    private lateinit var data: File
    private fun tap(text: String, ms: Long = 900) = Screen.tap(compose, text, ms)
    private fun text() = Screen.text(compose)

    /** The update server offers version 1.5.0 (code 5) with its notes and APK. */
    private fun publishUpdate() = File(data, "update/app.json").apply { parentFile?.mkdirs() }.writeText(JSONObject()
        .put("version", "1.5.0").put("code", 5).put("minCode", 0).put("notes", JSONArray(listOf("歌词更准")))
        .put("url", "${server.base}/update/melvo.apk").toString())

    @Before fun start() {
        TestMusic.device("a.wav" to listOf("晴天", "周杰伦", "叶惠美"), "b.wav" to listOf("雨夜", "周末乐队", "夏日"))
        // Deleted and made again before each test, so an app.json or APK written by an earlier
        // test is never served.
        data = File(AppRestart.app.cacheDir, "server").apply { deleteRecursively(); mkdirs() }
        server = ServerStandIn(data).also { it.pointApp() }
    }

    @After fun stop() { Screen.close(); server.close(); AppRestart.player() }

    @Test fun theDarkThemeChosenInAppearanceIsAppliedAndKept() {
        Screen.launch(); Screen.run(compose, 3000)
        tap("设置"); tap("外观"); tap("主题"); tap("深色模式")
        assertEquals(2, MelvoStore.state.value.settings.themeMode)
        assertTrue(text().toString(), text().contains("深色模式"))
        // Resets the store and runs init again on the app, so the second assert checks themeMode
        // after a fresh load.
        AppRestart.store(); MelvoStore.init(AppRestart.app)
        assertEquals(2, MelvoStore.state.value.settings.themeMode)
    }

    @Test fun aFullScanFromTheScanPageReportsWhatItFound() {
        Screen.launch(); Screen.run(compose, 3000)
        tap("设置"); tap("音乐与数据"); tap("扫描本地音乐")
        // Written after launch, so only the full scan can find it; 3 is the two device songs plus
        // this one.
        File(TestMusic.music, "new.wav").let { TestMusic.wav(it, "新歌", "周末乐队", "夏日") }
        tap("全盘扫描", 4000)
        assertTrue(text().toString(), text().contains("扫描结束，共扫描到 3 首歌曲"))
        assertTrue(MelvoStore.state.value.songs.any { it.name == "新歌" })
    }

    @Test fun theSoundScreenSwitchesTheEqualizerOnForThePlayingSongAndSetsPresetAndSpeed() {
        Screen.launch(); Screen.run(compose, 3000)
        // Plays the library from its first song, so the sound page has a playing song when the
        // switch goes on: 未启用 before it and 正在处理 after.
        PlayerController.playFrom(MelvoStore.state.value.songs.map { it.id }, 0, "曲库"); PlayerController.togglePlay()
        tap("设置"); tap("播放与音效"); tap("音效与倍速")
        assertTrue(text().toString(), text().contains("未启用"))
        // onNode fails if more than one node matches, so this also checks that the page has a
        // single switch.
        compose.onNode(isToggleable()).performClick(); Screen.run(compose, 300)
        assertTrue(MelvoStore.state.value.settings.eqOn)
        assertTrue(text().toString(), text().contains("正在处理"))
        tap("摇滚")
        // The seven gains the 摇滚 preset writes into eqBands.
        assertEquals(listOf(3f, 1f, -2f, -1f, 1f, 3f, 3f), MelvoStore.state.value.settings.eqBands)
        tap("1.5x")
        assertEquals(1.5f, PlayerController.state.value.speed)
    }

    @Test fun aNewerVersionIsOfferedAtLaunchAndSkipped() {
        publishUpdate()
        Screen.launch(); Screen.run(compose, 3000)
        assertTrue(text().toString(), text().containsAll(listOf("发现新版本", "歌词更准")))
        tap("跳过此版本")
        assertTrue(!text().contains("发现新版本"))
    }

    @Test fun dataManagementClearsTheOnlineLyricsButKeepsImportedOnes() {
        Screen.launch(); Screen.run(compose, 3000)
        // Takes the first two song ids; only b is named under lyricManual in melvo_settings, so it
        // stands as the imported file and a as the online one.
        val (a, b) = MelvoStore.state.value.songs.map { it.id }
        val dir = File(AppRestart.app.filesDir, "lyrics").apply { mkdirs() }
        File(dir, "$a.lrc").writeText("[00:01.00]在线找到的\n")
        File(dir, "$b.lrc").writeText("[00:01.00]自己导入的\n")
        AppRestart.app.getSharedPreferences("melvo_settings", 0).edit().putString("lyricManual", b).commit()
        tap("设置"); tap("音乐与数据"); tap("数据管理"); tap("清除歌词缓存")
        // Only the file whose id is not under lyricManual is deleted.
        assertTrue(!File(dir, "$a.lrc").exists() && File(dir, "$b.lrc").exists())
    }

    @Test fun aboutChecksForAnUpdateDownloadsItAndOpensTheInstaller() {
        publishUpdate()
        File(data, "update/melvo.apk").writeBytes(ByteArray(4096))
        val app = AppRestart.app
        val dm = app.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
        // Robolectric numbers downloads from 0, a device from 1: take id 0 as the device's own
        dm.enqueue(android.app.DownloadManager.Request(android.net.Uri.parse("${server.base}/none")))
        Screen.launch()
        // Sets UpdateCheck's private launched field to true by reflection, between the launch and
        // the first run of the screen; the offer is then reached through 版本更新.
        UpdateCheck::class.java.getDeclaredField("launched").apply { isAccessible = true }.set(UpdateCheck, true)
        Screen.run(compose, 3000)
        tap("设置"); tap("关于 MELVO"); tap("版本更新", 2000)
        assertTrue(text().toString(), text().contains("发现新版本"))
        // Grants install permission in the shadow package manager before 立即更新 is tapped.
        org.robolectric.Shadows.shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tap("立即更新")
        // DownloadManager's work: fetch what the server sends into the request's destination
        val id = plan.jiyiho.cn.melvo.data.UpdateApk.prefs(app).getLong("apk_download_id", -1)
        val request = org.robolectric.Shadows.shadowOf(dm).getRequest(id)
        val dest = File(org.robolectric.Shadows.shadowOf(request).destination.path!!)
        dest.parentFile?.mkdirs(); dest.writeBytes(java.net.URL(org.robolectric.Shadows.shadowOf(request).uri.toString()).readBytes())
        // Marking the request successful and broadcasting ACTION_DOWNLOAD_COMPLETE with its id is
        // the signal the app waits for; the next started activity must carry the package-archive
        // MIME type.
        org.robolectric.Shadows.shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL)
        app.sendBroadcast(android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id))
        Screen.run(compose, 1500)
        val install = org.robolectric.Shadows.shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test fun theUpdateCanBeHandedToTheBrowser() {
        publishUpdate()
        Screen.launch(); Screen.run(compose, 3000)
        // The offer shows at launch, so the button is tapped without opening About.
        tap("用浏览器下载")
        val opened = org.robolectric.Shadows.shadowOf(AppRestart.app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_VIEW, opened.action)
        // The browser gets the APK url from app.json unchanged.
        assertEquals("${server.base}/update/melvo.apk", opened.dataString)
    }

    @Config(shadows = [Speaker::class])
    @Test fun thePlaybackPageSetsThePlayModeAndItsSmartTransitionCrossfadesIntoTheNextSong() {
        // Two 30-second songs on one album give the crossfade a next song; sorting by name below
        // puts 长歌一 first.
        listOf("c.wav" to "长歌一", "d.wav" to "长歌二").forEach { (name, title) ->
            TestMusic.wav(File(TestMusic.music, name), title, "周末乐队", "长夜", seconds = 30)
        }
        Screen.launch(); Screen.run(compose, 3000)
        tap("设置"); tap("播放与音效"); tap("播放模式"); tap("单曲循环")
        // 2 is the repeat value for 单曲循环; each next pair of taps first opens the picker by the
        // mode's current label.
        assertEquals(2, PlayerController.state.value.repeat)
        tap("单曲循环"); tap("随机播放")
        assertTrue(PlayerController.state.value.shuffle)
        tap("随机播放"); tap("不循环")
        compose.onNode(isToggleable()).performClick(); Screen.run(compose, 300)
        assertTrue(MelvoStore.state.value.settings.smartTransition)
        val album = MelvoStore.state.value.songs.filter { it.name.startsWith("长歌") }.sortedBy { it.name }.map { it.id }
        // Shuffle is off, so the queue plays 长歌一 then 长歌二.
        PlayerController.setShuffle(false); PlayerController.playFrom(album, 0, "专辑"); Screen.run(compose, 500)
        // Seeking to 20 s leaves about 10 s of the 30-second song, inside the 15 s the loop below
        // waits.
        PlayerController.seek(20f)
        val until = System.currentTimeMillis() + 15_000   // the music plays in real time
        // Runs the screen in 100 ms steps until the song changes or 15 s of wall time pass.
        while (PlayerController.state.value.songId == album[0] && System.currentTimeMillis() < until) Screen.run(compose, 100)
        // the next song, faded in under the last seconds of this one, plays on from where the fade left it
        val st = PlayerController.state.value
        assertEquals(album[1], st.songId)
        assertTrue("${st.posSec}", st.posSec >= 3f)
        assertEquals(1, MelvoStore.song(album[0])!!.fullPlays)
    }

    @Test fun aboutOpensThePrivacyPageTheQqGroupAndTheLicencesOrSaysWhenNothingCanOpenThem() {
        Screen.launch(); Screen.run(compose, 3000)
        tap("设置"); tap("关于 MELVO")
        // The links are started from the current activity, so its shadow records them.
        val started = shadowOf(Screen.current)
        tap("隐私政策"); assertEquals(AgreementUrlPrivacy, started.nextStartedActivity.dataString)
        tap("加入官方 QQ 群"); assertEquals(QqGroupUrl, started.nextStartedActivity.dataString)
        shadowOf(AppRestart.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        tap("加入官方 QQ 群"); assertTrue(started.nextStartedActivity.dataString!!.startsWith("mqqopensdkapi://bizAgent/qm/qr?url="))
        shadowOf(AppRestart.app).checkActivities(true)   // no browser, and QQ cannot open the link
        // With no activity able to open a link, each button shows its own toast.
        tap("隐私政策"); assertEquals("未找到可用的浏览器，无法打开链接", ShadowToast.getTextOfLatestToast())
        tap("加入官方 QQ 群"); assertEquals("没有可用的方式打开加群链接", ShadowToast.getTextOfLatestToast())
        tap("开源许可")
        assertTrue(text().toString(), text().contains("本项目基于 Kotlin 与 Jetpack Compose 开源库构建。"))
    }

    @Test fun theHapticsSwitchInAppearanceTurnsTheTapOnATabChangeOffAndOn() {
        Screen.launch(); Screen.run(compose, 3000)
        // The view inside the content frame whose shadow records haptic feedback.
        val view = shadowOf((Screen.current.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0))
        val last = ShadowView::class.java.getDeclaredField("hapticFeedbackPerformed").apply { isAccessible = true }
        // True if the last feedback was CONTEXT_CLICK; then writes -1 into the shadow's private
        // field, so the next call sees only new feedback.
        fun felt() = (view.lastHapticFeedbackPerformed() == HapticFeedbackConstants.CONTEXT_CLICK).also { last.set(view, -1) }
        val haptics = compose.onAllNodes(isToggleable()).onLast()   // 触感反馈, the card's last row
        // Changing to the settings tab while haptics are on records a click.
        tap("设置"); assertTrue(felt())
        tap("外观"); haptics.performClick(); Screen.run(compose, 300)
        assertFalse(MelvoStore.state.value.settings.haptics)
        // With haptics off, changing to 音乐 must record none.
        Screen.back(compose); tap("音乐"); assertFalse(felt())
        tap("设置"); tap("外观"); haptics.performClick(); Screen.run(compose, 300)
        Screen.back(compose); tap("音乐"); assertTrue(felt())
    }

    @Test fun dataManagementClearsTheHistoryAndAfterAFullHoldAllLocalData() {
        Screen.launch(); Screen.run(compose, 3000)
        val id = MelvoStore.state.value.songs.first().id
        MelvoStore.toggleLike(id); MelvoStore.pushHistory(id); MelvoStore.createPlaylist("夜歌", 0)
        tap("设置"); tap("音乐与数据"); tap("数据管理"); tap("清除播放历史")
        assertTrue(MelvoStore.state.value.history.isEmpty())
        val hold = compose.onNodeWithText("长按 1.2 秒")
        // Presses down and advances the test clock in 50 ms steps, sending snapshot apply
        // notifications at each one so state written during the press is applied; 600 ms is 12
        // steps.
        fun hold(ms: Long) {
            hold.performTouchInput { down(center) }
            repeat((ms / 50).toInt()) { Snapshot.sendApplyNotifications(); compose.mainClock.advanceTimeBy(50) }
        }
        // Let go at 600 ms, under the 1.2 s the label asks for, so the like must remain.
        hold(600); hold.performTouchInput { up() }; Screen.run(compose, 300)
        assertTrue("let go too early", MelvoStore.song(id)!!.liked)
        hold(1300)   // the sheet closes under the finger
        // After a fresh init, the playlist is gone and the like is cleared.
        AppRestart.store(); MelvoStore.init(AppRestart.app); Screen.run(compose, 2000)
        assertTrue(MelvoStore.state.value.playlists.isEmpty())
        assertFalse(MelvoStore.song(id)!!.liked)
    }
}
