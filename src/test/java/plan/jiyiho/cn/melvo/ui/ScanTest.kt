/*
 * Opens the scan page of a device with songs in Pop and Rock folders, one of them a short clip
 * with only a title, and checks how switches on the page change the songs MelvoStore holds.
 * Switches are found by their position among the toggleable nodes, so the page's order of filters
 * and folders is part of what the tests rely on. The cancel test puts HeldMediaStore under the
 * "media" authority, whose cursor stalls part-way through a query, so the scan can be cancelled
 * while it is still reading. The latch is released in finally, so a failing assert still lets the
 * stalled query go on.
 */
package plan.jiyiho.cn.melvo.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import java.util.concurrent.CountDownLatch
import melvo.stubs.MediaStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import plan.jiyiho.cn.melvo.AppRestart
import plan.jiyiho.cn.melvo.Screen
import plan.jiyiho.cn.melvo.TestMusic
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.player

/** The scan page of 音乐与数据: its filters, the folders it excludes, and 歌曲扫描不到's diagnostics. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class ScanTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * ms is how long the screen runs after the tap; the cancel test passes 0 so 取消扫描 is tapped
     * while the scan is still held.
     */
    private fun tap(text: String, ms: Long = 900) = Screen.tap(compose, text, ms)
    private fun text() = Screen.text(compose)
    /**
     * A set, so the order songs are listed in and any duplicate names don't matter.
     */
    private fun names() = MelvoStore.state.value.songs.map { it.name }.toSet()
    /** Flips the [index]th switch of the page (the three filters, then one per folder) and waits for the rescan. */
    private fun switch(index: Int) { compose.onAllNodes(isToggleable())[index].performClick(); Screen.run(compose, 2500) }

    /** The scan page, on a device with these songs besides [more]. */
    private fun open(vararg more: Pair<String, List<String>>) {
        // Only a title is given for the clip, while the two device songs get 70 seconds, above the
        // 60-second filter that switch(1) turns off.
        TestMusic.wav(File(TestMusic.music, "Rock/clip.wav"), "短片")
        TestMusic.device("Pop/a.wav" to listOf("晴天", "周杰伦", "叶惠美"), "Rock/b.wav" to listOf("长歌", "乐队", "摇滚"), *more, seconds = 70)
        Screen.launch(); Screen.run(compose, 3000)
        tap("设置"); tap("音乐与数据"); tap("扫描本地音乐")
    }

    @After fun stop() { Screen.close(); AppRestart.player() }

    @Test fun theShortTrackFilterAndAnExcludedFolderTakeTheirSongsOutAndTheDiagnosticsCountThem() {
        open()
        assertEquals(setOf("晴天", "长歌"), names())   // the short untagged clip is filtered out by default
        tap("了解原因", 2000)
        // The count is the text node right after the 被过滤规则挡掉 label; the one song is the Rock clip.
        text().let { assertEquals(it.toString(), "1 首", it[it.indexOf("被过滤规则挡掉") + 1]) }
        Screen.back(compose)
        switch(1)   // 不扫描 60 秒及以下的音频, off
        assertEquals(setOf("晴天", "长歌", "短片"), names())
        switch(4)   // the second folder, Rock
        assertEquals(setOf("晴天"), names())
        // Excluding Rock takes out both 长歌 and 短片, and exactly one excluded folder is stored.
        assertTrue(MelvoStore.excludedDirs().single().endsWith("/Music/Rock"))
    }

    @Test fun aScanCancelledWhileItRunsLeavesTheLibraryAsItWas() {
        // Thirty extra songs give the query more than 24 rows, so HeldMediaStore's stall falls
        // mid-scan.
        open(*Array(30) { "More/$it.wav" to listOf("新歌$it", "乐队", "合集") })
        val before = names()
        // Deleting a file means a finished rescan would change the library, so equal names
        // afterwards show that the cancelled scan changed nothing.
        File(TestMusic.music, "More/29.wav").delete()
        // A latch of count 1 holds each query's cursor at its 24th row until the finally block
        // counts it down.
        HeldMediaStore.held = CountDownLatch(1)
        Robolectric.setupContentProvider(HeldMediaStore::class.java, "media")
        try {
            tap("全盘扫描", 500)
            // Progress text starting with 已扫描 shows the scan has begun and is held, not finished.
            assertTrue(text().toString(), text().any { it.startsWith("已扫描") })
            tap("取消扫描", 0)
        } finally { HeldMediaStore.held.countDown() }
        Screen.run(compose, 1500)
        assertEquals(before, names())
        assertTrue(text().toString(), text().contains("全盘扫描"))
    }
}

/** The device's media provider on a slow disk: a query's cursor waits at its 24th row until [held] opens. */
class HeldMediaStore : ContentProvider() {
    /**
     * A new MediaStoreStandIn, whose table lives in its companion object, so queries here see the
     * rows that were already indexed.
     */
    private val store = MediaStoreStandIn()
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? =
        store.query(uri, projection, selection, args, sort)?.let { cursor ->
            object : CursorWrapper(cursor) {
                // position is 23 while the cursor is on the 24th row, so the wait comes before
                // moving past it; with the latch at 0 it returns at once.
                override fun moveToNext(): Boolean { if (position == 23) held.await(); return super.moveToNext() }
            }
        }
    override fun openFile(uri: Uri, mode: String) = store.openFile(uri, mode)
    override fun getType(uri: Uri) = store.getType(uri)
    /**
     * Insert, delete and update store nothing here, the same as in the provider it wraps.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    /**
     * Starts at count 0, so a query made before a test sets a new latch never waits.
     */
    companion object { var held = CountDownLatch(0) }
}
