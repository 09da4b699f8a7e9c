/*
 * Checks that MelvoStore writes its settings, resume plan, recent searches and excluded folders to
 * storage and reads them back after a simulated restart. Each test changes values through the
 * store's setters, calls restart to reset and re-initialise the store, then reads state.value or
 * the store's getters. The expectations also cover values the test never set, which must keep
 * their defaults.
 */
package plan.jiyiho.cn.melvo.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.melvo.AppRestart

@RunWith(RobolectricTestRunner::class)
class MelvoStoreTest {
    /**
     * Every test begins from a reset store that is initialised on the test application, so nothing
     * carries over from an earlier test.
     */
    @Before fun start() { AppRestart.store(); MelvoStore.init(AppRestart.app) }

    /**
     * After re-initialising, this idles for 300 ms so that the stored values are loaded before any
     * assertion reads state.value.
     */
    private fun restart() { AppRestart.store(); MelvoStore.init(AppRestart.app); AppRestart.idleUntil(300) }

    @Test fun settingsAreKeptAcrossRestart() {
        MelvoStore.setThemeMode(2); MelvoStore.setPlayerBg(2); MelvoStore.setPlayerStyle(1)
        // Setting band 3 by hand is expected to clear any preset, which is why eqPreset reads back
        // as -1.
        MelvoStore.setEqOn(true); MelvoStore.setEqBand(3, 5f)
        MelvoStore.setFilter("dur", false); MelvoStore.setFilter("durKeep", false)
        MelvoStore.setHaptics(false); MelvoStore.setBottomAct("queue", false)
        restart()
        val s = MelvoStore.state.value.settings
        assertEquals(2, s.themeMode); assertEquals(2, s.playerBg); assertEquals(1, s.playerStyle)
        assertTrue(s.eqOn); assertEquals(5f, s.eqBands[3]); assertEquals(-1, s.eqPreset)
        // filterSize and filterAmr are never set here, so these checks show that changing one
        // filter leaves the others at true.
        assertFalse(s.filterDur); assertFalse(s.filterDurKeep); assertTrue(s.filterSize); assertTrue(s.filterAmr)
        assertFalse(s.haptics); assertFalse(s.bottomQueue); assertTrue(s.bottomLyric)
    }

    @Test fun resumePlanIsKeptAcrossRestart() {
        MelvoStore.saveResume(listOf("m1", "m2", "m3"), 1, 42.7f, "歌单")
        restart()
        // The saved position 42.7 comes back as 42, so the resume plan keeps whole seconds only.
        assertEquals(MelvoStore.ResumePlan(listOf("m1", "m2", "m3"), 1, 42f, "歌单"), MelvoStore.resume())
        // The index 3 is beyond the one-item queue (valid indexes are 0 only), so resume() must
        // give null rather than a plan.
        MelvoStore.saveResume(listOf("m1"), 3, 0f, "x")
        assertNull("an index outside the queue restores nothing", MelvoStore.resume())
    }

    @Test fun recentQueriesAndFoldersAreKeptOnePerLine() {
        listOf("周杰伦", "a", "陈奕迅", "Adele", "周杰伦", "Beyond", "五月天").forEach { MelvoStore.pushRecentQuery(it) }
        MelvoStore.setDirExcluded("/sdcard/Ring", true, quiet = true)
        MelvoStore.setDirExcluded("/sdcard/Rec", true, quiet = true)
        restart()
        // The seven queries come back newest first and at most four of them. The second "周杰伦"
        // moves that query to the front rather than adding it a second time.
        assertEquals(listOf("五月天", "Beyond", "周杰伦", "Adele"), MelvoStore.recentQueries())
        assertEquals(setOf("/sdcard/Ring", "/sdcard/Rec"), MelvoStore.excludedDirs())
    }
}
