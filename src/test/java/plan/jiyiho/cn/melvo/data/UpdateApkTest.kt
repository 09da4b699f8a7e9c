/*
 * Drives UpdateApk through downloading an APK, finishing the download and starting the install,
 * with Robolectric's DownloadManager and PackageManager shadows standing in for the system. The
 * setup writes a 4096-byte APK under the server's update folder. The test then does the download
 * by hand: it reads the download id that UpdateApk stored in its preferences, copies the server's
 * bytes to the request's destination and broadcasts completion. Install permission is refused
 * first and allowed afterwards, so both the waiting phase and the installing phase are checked.
 */
package plan.jiyiho.cn.melvo.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import java.io.File
import java.net.URL
import melvo.stubs.ServerStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import plan.jiyiho.cn.melvo.AppRestart

@RunWith(RobolectricTestRunner::class)
class UpdateApkTest {
    private lateinit var server: ServerStandIn

    /**
     * Clears the server folder, writes the 4096-byte APK, starts the server and points the app at
     * it. Only then is the store reset and initialised.
     */
    @Before fun start() {
        val data = File(AppRestart.app.cacheDir, "server").apply { deleteRecursively() }
        File(data, "update").mkdirs()
        File(data, "update/melvo-1.5.0.apk").writeBytes(ByteArray(4096) { it.toByte() })
        server = ServerStandIn(data).also { it.pointApp() }
        AppRestart.store(); MelvoStore.init(AppRestart.app)
    }

    /**
     * Closes the server opened in start after every test.
     */
    @After fun stop() = server.close()

    @Test fun theApkIsDownloadedThenInstalledOnceTheUserAllowsUnknownSources() {
        val app = AppRestart.app
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Robolectric numbers downloads from 0, a device from 1: take id 0 as the device's own
        dm.enqueue(DownloadManager.Request(android.net.Uri.parse("${server.base}/none")))
        // attach is called before start, ahead of the download completing and its broadcast being
        // sent.
        UpdateApk.attach(app)
        UpdateApk.start(app, "${server.base}/update/melvo-1.5.0.apk", "1.5.0", 5)
        // Right after start, the download has been queued and the phase must be DOWNLOADING.
        assertEquals(UpdateApk.Phase.DOWNLOADING, UpdateApk.state.phase)
        // DownloadManager's work: fetch what the server sends into the request's destination
        val id = UpdateApk.prefs(app).getLong("apk_download_id", -1)
        val request = shadowOf(dm).getRequest(id)
        val dest = File(shadowOf(request).destination.path!!)
        // Fetches the request's URL from the server and writes the bytes to the destination,
        // creating its folder first.
        dest.parentFile?.mkdirs(); dest.writeBytes(URL(shadowOf(request).uri.toString()).readBytes())
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        // With install permission refused, finishing the download must stop at NEED_PERMISSION
        // rather than install.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Idles for 500 ms so that the completion broadcast is handled before the checks below.
        AppRestart.idleUntil(500)
        // The downloaded file must be the full 4096 bytes written in start.
        assertEquals(4096, dest.length().toInt())
        assertEquals(UpdateApk.Phase.NEED_PERMISSION, UpdateApk.state.phase)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once permission is granted, installNow moves the phase to INSTALLING and starts an
        // activity. The test checks that activity for ACTION_VIEW with the APK MIME type.
        UpdateApk.installNow(app)
        assertEquals(UpdateApk.Phase.INSTALLING, UpdateApk.state.phase)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }
}
