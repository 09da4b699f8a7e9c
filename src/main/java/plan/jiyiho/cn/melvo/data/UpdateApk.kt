/*
 * Tracks a single app-update APK through the system DownloadManager and hands it to the package
 * installer, exposing progress as Compose-observable state. The download id, target version and
 * code, an install-attempt flag and the last byte progress live in SharedPreferences, so restore
 * can rebuild the state after the process restarts. start enqueues or reuses a download. The
 * completion receiver set up by attach calls refresh, which maps the download status to a Phase
 * and may launch the installer. A running or pending download whose byte count stops moving for
 * STALL_MS is removed and reported as failed.
 */
package plan.jiyiho.cn.melvo.data

import android.app.Activity
import android.app.ActivityManager
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Process
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

object UpdateApk {

    /**
     * READY means the file is downloaded but no installer is running. NEED_PERMISSION appears only
     * on Android O and later, when unknown-source installs are not allowed.
     */
    enum class Phase { IDLE, DOWNLOADING, READY, NEED_PERMISSION, INSTALLING, FAILED }

    /**
     * progress is a percent from 0 to 100, or -1 when the total size is unknown. error is set only
     * together with FAILED.
     */
    data class State(
        val phase: Phase = Phase.IDLE,
        val version: String = "",
        val progress: Int = -1,
        val error: String = "",
    )

    private const val PREFS = "melvo_update"
    private const val KEY_ID = "apk_download_id"
    private const val KEY_VERSION = "apk_download_version"
    private const val KEY_CODE = "apk_download_code"
    /**
     * Set once the installer has been launched, so maybeInstall does not reopen it on every later
     * refresh.
     */
    private const val KEY_ATTEMPTED = "apk_install_attempted"
    /**
     * Last observed byte count and the time it last changed. Together they drive stall detection.
     */
    private const val KEY_DONE_BYTES = "apk_download_done_bytes"
    private const val KEY_PROGRESS_AT = "apk_download_progress_at"

    // A running download with no byte progress for this long counts as stalled.
    private const val STALL_MS = 45_000L

    /**
     * Only this object writes the state, and Compose readers recompose when it is replaced.
     */
    var state by mutableStateOf(State())
        private set

    private var receiver: BroadcastReceiver? = null

    /**
     * The completion broadcast fires for every download on the device, so the receiver refreshes
     * only when the id matches the stored one. A second call returns early because receiver is
     * already set. With no stored id and no extra, both sides read -1 and refresh runs, but it
     * returns at once because the id is not positive.
     */
    fun attach(context: Context) {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val finishedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (finishedId == prefs(context).getLong(KEY_ID, -1L)) refresh(context)
            }
        }
        receiver = r
        ContextCompat.registerReceiver(
            context.applicationContext,
            r,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /**
     * Rebuilds state at startup without launching the installer. With no stored id the state is
     * IDLE. If the installed version code already reaches the stored target, everything is
     * cleared.
     */
    fun restore(context: Context) {
        val store = prefs(context)
        val id = store.getLong(KEY_ID, -1L)
        if (id <= 0L) {
            state = State()
            return
        }
        val targetCode = store.getInt(KEY_CODE, 0)
        // For example, a stored code of 42 with 42 installed means the update is applied. A code
        // of 0, meaning none was stored, skips this check.
        if (targetCode > 0 && UpdateCheck.installedVersionCode(context) >= targetCode) {
            clear(context)
            return
        }
        val version = store.getString(KEY_VERSION, "") ?: ""
        val info = query(context, id)
        // null means the row is gone or the query threw. The id is dropped but the version is
        // kept, so FAILED can still name it.
        if (info == null) {
            store.edit().remove(KEY_ID).remove(KEY_ATTEMPTED).apply()
            state = State(Phase.FAILED, version, error = "安装包已不在下载列表里")
            return
        }
        state = when (info.status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                store.edit().remove(KEY_DONE_BYTES).remove(KEY_PROGRESS_AT).apply()
                State(Phase.READY, version, 100)
            }
            DownloadManager.STATUS_FAILED -> {
                store.edit().remove(KEY_DONE_BYTES).remove(KEY_PROGRESS_AT).apply()
                State(Phase.FAILED, version, error = failureText(info.reason))
            }
            else -> {
                // This branch covers pending, running and paused downloads. Progress is recorded
                // first, so new bytes reset the timer before the stall check. For example, 1000
                // bytes at 0 ms and still 1000 at 45000 ms counts as stalled.
                trackProgress(store, info.done, System.currentTimeMillis())
                if (isStalled(store, info.status, System.currentTimeMillis())) {
                    abortStalled(context, store, version)
                } else {
                    State(Phase.DOWNLOADING, version, info.percent)
                }
            }
        }
    }

    /**
     * Blank arguments are ignored. A tracked download of the same version is refreshed and kept
     * unless it ended FAILED. That refresh may itself launch the installer.
     */
    fun start(context: Context, url: String, version: String, code: Int) {
        if (version.isBlank() || url.isBlank()) return
        val store = prefs(context)
        val existing = store.getLong(KEY_ID, -1L)
        if (existing > 0L && store.getString(KEY_VERSION, "") == version) {
            refresh(context)
            if (state.phase != Phase.FAILED && state.phase != Phase.IDLE) return
        }
        // Any other previous download is removed first, so at most one id is tracked. Removal
        // errors are ignored.
        if (existing > 0L) runCatching { downloadManager(context).remove(existing) }

        // Any exception while building the request, for example when the external files directory
        // is unavailable, turns into a null request and a FAILED state.
        val request = runCatching {
            DownloadManager.Request(Uri.parse(url))
                .setTitle("MELVO $version")
                .setMimeType("application/vnd.android.package-archive")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                )
                .setDestinationInExternalFilesDir(
                    context,
                    Environment.DIRECTORY_DOWNLOADS,
                    "melvo-$version.apk",
                )
        }.getOrNull()
        if (request == null) {
            state = State(Phase.FAILED, version, error = "下载任务创建失败")
            return
        }
        val newId = runCatching { downloadManager(context).enqueue(request) }.getOrNull()
        if (newId == null) {
            state = State(Phase.FAILED, version, error = "下载任务创建失败")
            return
        }
        // Seeding 0 bytes and the current time starts the stall timer. A download that never
        // transfers a byte is aborted after STALL_MS. Clearing the attempt flag lets the new file
        // be auto-installed.
        store.edit()
            .putLong(KEY_ID, newId)
            .putString(KEY_VERSION, version)
            .putInt(KEY_CODE, code)
            .putLong(KEY_DONE_BYTES, 0L)
            .putLong(KEY_PROGRESS_AT, System.currentTimeMillis())
            .remove(KEY_ATTEMPTED)
            .apply()
        state = State(Phase.DOWNLOADING, version, 0)
    }

    /**
     * Same status mapping as restore, but a successful download goes on to maybeInstall, and the
     * installed version code is not checked.
     */
    fun refresh(context: Context) {
        val store = prefs(context)
        val id = store.getLong(KEY_ID, -1L)
        if (id <= 0L) return
        val version = store.getString(KEY_VERSION, "") ?: ""
        val info = query(context, id)
        if (info == null) {
            store.edit().remove(KEY_ID).remove(KEY_ATTEMPTED).apply()
            state = State(Phase.FAILED, version, error = "安装包已不在下载列表里")
            return
        }
        when (info.status) {
            DownloadManager.STATUS_SUCCESSFUL -> {
                store.edit().remove(KEY_DONE_BYTES).remove(KEY_PROGRESS_AT).apply()
                state = State(Phase.READY, version, 100)
                maybeInstall(context)
            }
            DownloadManager.STATUS_FAILED -> {
                store.edit().remove(KEY_DONE_BYTES).remove(KEY_PROGRESS_AT).apply()
                state = State(Phase.FAILED, version, error = failureText(info.reason))
            }
            else -> {
                val now = System.currentTimeMillis()
                trackProgress(store, info.done, now)
                state = if (isStalled(store, info.status, now)) {
                    abortStalled(context, store, version)
                } else {
                    State(Phase.DOWNLOADING, version, info.percent)
                }
            }
        }
    }

    /**
     * User-triggered install. Unlike maybeInstall it ignores the attempt flag and foreground
     * check, so the user can relaunch the installer at any time.
     */
    fun installNow(context: Context) {
        val store = prefs(context)
        val id = store.getLong(KEY_ID, -1L)
        val version = store.getString(KEY_VERSION, "") ?: ""
        if (id <= 0L) {
            state = State()
            return
        }
        if (!canInstall(context)) {
            state = State(Phase.NEED_PERMISSION, version, 100)
            return
        }
        if (launchInstaller(context, id)) {
            store.edit().putBoolean(KEY_ATTEMPTED, true).apply()
            state = State(Phase.INSTALLING, version, 100)
        } else {
            state = State(Phase.FAILED, version, 100, error = "安装器打不开")
        }
    }

    /**
     * Tries the per-app unknown-sources screen and falls back to the app details screen. Below O
     * it does nothing, because canInstall is always true there.
     */
    fun openInstallPermission(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val uri = Uri.parse("package:${context.packageName}")
            val specific = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val opened = context.runCatching { startActivity(specific) }.isSuccess
            if (!opened) {
                context.runCatching {
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
        }
    }

    /**
     * Browser fallback using the manifest URL held by UpdateCheck. It returns false when the URL
     * is blank or no activity could be started.
     */
    fun openInBrowser(context: Context): Boolean {
        val url = UpdateCheck.manifest?.url.orEmpty()
        if (url.isBlank()) return false
        return runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
    }

    /**
     * Auto-launches the installer at most once per download, and only while the app is visible.
     * Otherwise the state stays READY for a manual installNow.
     */
    private fun maybeInstall(context: Context) {
        val store = prefs(context)
        val version = store.getString(KEY_VERSION, "") ?: ""
        if (!canInstall(context)) {
            state = State(Phase.NEED_PERMISSION, version, 100)
            return
        }
        if (store.getBoolean(KEY_ATTEMPTED, false)) {
            state = State(Phase.READY, version, 100)
            return
        }
        if (!isForeground(context)) {
            state = State(Phase.READY, version, 100)
            return
        }
        if (launchInstaller(context, store.getLong(KEY_ID, -1L))) {
            store.edit().putBoolean(KEY_ATTEMPTED, true).apply()
            state = State(Phase.INSTALLING, version, 100)
        } else {
            state = State(Phase.FAILED, version, 100, error = "安装器打不开")
        }
    }

    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    /**
     * The content URI comes from DownloadManager. The read grant lets the installer open the file,
     * and NEW_TASK is required because the context may not be an Activity.
     */
    private fun launchInstaller(context: Context, id: Long): Boolean {
        val uri = runCatching { downloadManager(context).getUriForDownloadedFile(id) }
            .getOrNull() ?: return false
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    /**
     * The timestamp moves only when the byte count changes or none was stored. Unchanged bytes
     * leave it alone, so the measured idle time keeps growing.
     */
    private fun trackProgress(store: SharedPreferences, done: Long, now: Long) {
        val lastDone = store.getLong(KEY_DONE_BYTES, -1L)
        val lastAt = store.getLong(KEY_PROGRESS_AT, 0L)
        if (lastAt <= 0L || done != lastDone) {
            store.edit()
                .putLong(KEY_DONE_BYTES, done)
                .putLong(KEY_PROGRESS_AT, now)
                .apply()
        }
    }

    /**
     * Paused or other non-active statuses never count as stalled, however long they sit.
     */
    private fun isStalled(store: SharedPreferences, status: Int, now: Long): Boolean {
        val active = status == DownloadManager.STATUS_RUNNING ||
            status == DownloadManager.STATUS_PENDING
        val lastAt = store.getLong(KEY_PROGRESS_AT, 0L)
        return active && lastAt > 0L && now - lastAt >= STALL_MS
    }

    /**
     * Drops the download and its progress keys but keeps the version and code, so the failure
     * state can still show the version.
     */
    private fun abortStalled(context: Context, store: SharedPreferences, version: String): State {
        val id = store.getLong(KEY_ID, -1L)
        if (id > 0L) runCatching { downloadManager(context).remove(id) }
        store.edit()
            .remove(KEY_ID)
            .remove(KEY_DONE_BYTES)
            .remove(KEY_PROGRESS_AT)
            .remove(KEY_ATTEMPTED)
            .apply()
        return State(Phase.FAILED, version, error = "网络中断，下载已停止，请点重试")
    }

    /**
     * Full reset after the update is installed: removes the download, every stored key and the
     * state.
     */
    private fun clear(context: Context) {
        val store = prefs(context)
        val id = store.getLong(KEY_ID, -1L)
        if (id > 0L) runCatching { downloadManager(context).remove(id) }
        store.edit()
            .remove(KEY_ID)
            .remove(KEY_VERSION)
            .remove(KEY_CODE)
            .remove(KEY_DONE_BYTES)
            .remove(KEY_PROGRESS_AT)
            .remove(KEY_ATTEMPTED)
            .apply()
        state = State()
    }

    /**
     * An Activity context counts as foreground directly. Otherwise the app's own process must have
     * an importance value of IMPORTANCE_VISIBLE or lower, since lower numbers are more important.
     * A missing service or process list yields false.
     */
    private fun isForeground(context: Context): Boolean {
        if (context is Activity) return true
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        val processes = manager.runningAppProcesses ?: return false
        val own = processes.firstOrNull { it.pid == Process.myPid() }
        return own != null && own.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /**
     * Groups DownloadManager failure reasons into short user-facing messages. Unlisted reasons get
     * a generic one.
     */
    private fun failureText(reason: Int): String = when (reason) {
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
        DownloadManager.ERROR_CANNOT_RESUME,
        DownloadManager.ERROR_HTTP_DATA_ERROR,
        DownloadManager.ERROR_TOO_MANY_REDIRECTS,
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
        -> "网络不稳定"
        else -> "下载失败"
    }

    private class Info(val status: Int, val percent: Int, val reason: Int, val done: Long)

    /**
     * Returns null when the id has no row or anything throws, including a missing column.
     */
    private fun query(context: Context, id: Long): Info? = runCatching {
        downloadManager(context).query(DownloadManager.Query().setFilterById(id))
            .use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                // For example, 512000 of 2048000 bytes gives 25. An unknown total of 0 or less
                // gives -1.
                val percent = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else -1
                Info(status, percent, reason, done)
            }
    }.getOrNull()

    private fun downloadManager(context: Context): DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * The application context is used, so any caller's context reaches the same store.
     */
    internal fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
