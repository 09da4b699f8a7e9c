/*
 * Checks how UpdateCheck reads the update manifest from the server and which phase and dialog it
 * shows: an offered version, a skipped version, an update forced by minCode, being already on the
 * newest version, and a missing manifest. UpdateCheck is a singleton whose state outlives a test.
 * start therefore uses reflection to reset its private launched flag and its phase, and closes the
 * dialog. publish rewrites update/app.json between checks, so one test can move through several
 * server answers.
 */
package plan.jiyiho.cn.melvo.data

import java.io.File
import kotlinx.coroutines.runBlocking
import melvo.stubs.ServerStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import plan.jiyiho.cn.melvo.AppRestart

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private lateinit var server: ServerStandIn
    private lateinit var data: File

    /**
     * Writes the manifest: version "1.<code>.0", code, minCode, two notes and a URL to the
     * matching APK on the server. With code = 5 the version is "1.5.0".
     */
    private fun publish(code: Int, minCode: Int) = File(data, "update/app.json").apply { parentFile?.mkdirs() }.writeText(
        JSONObject().put("version", "1.$code.0").put("code", code).put("minCode", minCode)
            .put("notes", JSONArray(listOf("修复若干问题", "歌词更准"))).put("url", "${server.base}/update/melvo-1.$code.0.apk").toString()
    )

    @Before fun start() {
        data = File(AppRestart.app.cacheDir, "server").apply { deleteRecursively(); mkdirs() }
        server = ServerStandIn(data).also { it.pointApp() }
        AppRestart.store(); MelvoStore.init(AppRestart.app)
        // a fresh process: no check made yet
        UpdateCheck::class.java.getDeclaredField("launched").apply { isAccessible = true }.set(UpdateCheck, false)
        // setPhase is private, so the phase is put back to IDLE through reflection.
        UpdateCheck.javaClass.getDeclaredMethod("setPhase", UpdateCheck.Phase::class.java).apply { isAccessible = true }.invoke(UpdateCheck, UpdateCheck.Phase.IDLE)
        UpdateCheck.closeDialog()
    }

    @After fun stop() = server.close()

    @Test fun aNewVersionIsOfferedAndASkippedOneIsNotOfferedAgainOnLaunch() {
        publish(code = 5, minCode = 0)
        runBlocking { UpdateCheck.checkManually(AppRestart.app) }
        assertEquals(UpdateCheck.Phase.AVAILABLE, UpdateCheck.phase)
        assertTrue(UpdateCheck.dialogVisible); assertFalse(UpdateCheck.forced)
        assertEquals(listOf("修复若干问题", "歌词更准"), UpdateCheck.manifest!!.notes)
        // Skipping hides the dialog. The launch check below must then stay quiet for this same
        // code 5.
        UpdateCheck.skipCurrent(AppRestart.app)
        assertFalse(UpdateCheck.dialogVisible)
        runBlocking { UpdateCheck.checkOnLaunch(AppRestart.app) }
        assertFalse("a skipped version stays quiet on launch", UpdateCheck.dialogVisible)
    }

    @Test fun aVersionBelowMinCodeMustUpdateAndAMissingManifestFails() {
        // minCode 3 is above the installed code 1, so the check on launch must make the update
        // forced and show the dialog.
        publish(code = 5, minCode = 3)
        runBlocking { UpdateCheck.checkOnLaunch(AppRestart.app) }
        assertTrue(UpdateCheck.forced); assertTrue(UpdateCheck.dialogVisible)
        publish(code = 1, minCode = 0)
        // The phase is reset to IDLE again, as in start, before the manual check against the new
        // manifest.
        UpdateCheck.javaClass.getDeclaredMethod("setPhase", UpdateCheck.Phase::class.java).apply { isAccessible = true }.invoke(UpdateCheck, UpdateCheck.Phase.IDLE)
        runBlocking { UpdateCheck.checkManually(AppRestart.app) }
        // With the published code 1 equal to the installed one, a manual check must end at LATEST.
        assertEquals("the installed code 1 is the newest", UpdateCheck.Phase.LATEST, UpdateCheck.phase)
        File(data, "update/app.json").delete() // the server answers 404
        // The LATEST result is consumed before the next check, so the FAILED phase below comes
        // from the missing manifest.
        UpdateCheck.consumeLatest()
        runBlocking { UpdateCheck.checkManually(AppRestart.app) }
        assertEquals(UpdateCheck.Phase.FAILED, UpdateCheck.phase)
    }
}
