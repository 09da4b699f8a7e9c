/*
 * Fetches a JSON release manifest over HTTP, parses it, and compares its code and minCode with the
 * installed versionCode to decide whether an update dialog appears. The Compose state fields
 * phase, manifest, forced and dialogVisible are written here and read by the UI. Callers enter
 * through checkOnLaunch or checkManually, which both delegate to check, and check runs fetch on
 * the IO dispatcher. Version codes the user skipped persist in SharedPreferences as a
 * comma-separated string: skipCurrent writes it and check reads it.
 */
package plan.jiyiho.cn.melvo.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 拉取发布源清单，与本机版本号比较（versionCode），有更新才弹窗。
 */
object UpdateCheck {

    /** 发布源清单 */
    // 系统属性 melvo.update.url 可改地址（本机替身服务用）
    private val MANIFEST_URL get() = System.getProperty("melvo.update.url", "https://updates.example/MELVO/app.json")

    /**
     * parse only builds this when version and url are non-empty, and it clamps minCode to the
     * range 0..max(code, 0).
     */
    data class Manifest(
        val version: String,
        val code: Int,
        val minCode: Int,
        val notes: List<String>,
        val url: String,
    )

    enum class Phase { IDLE, CHECKING, LATEST, AVAILABLE, FAILED }

    /**
     * A check moves this from CHECKING to LATEST, AVAILABLE or FAILED, and consumeLatest turns
     * LATEST back into IDLE.
     */
    var phase by mutableStateOf(Phase.IDLE)
        private set
    var manifest by mutableStateOf<Manifest?>(null)
        private set
    /** 本机低于 minCode：必须升级，不可跳过 */
    var forced by mutableStateOf(false)
        private set
    var dialogVisible by mutableStateOf(false)

    private const val PREFS = "melvo_update"
    private const val KEY_SKIPPED = "skipped_codes"

    fun installedVersionName(context: Context): String = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    }.getOrNull().orEmpty()

    /**
     * A failed lookup yields 0, so any manifest with a positive code then counts as an update.
     */
    fun installedVersionCode(context: Context): Int = runCatching {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }.getOrDefault(0)

    /**
     * Set before the online-mode test, so if online mode is off at first launch, no automatic
     * check runs later in the same process.
     */
    @Volatile private var launched = false

    /** 进程级只查一次；走设置的在线模式开关 */
    suspend fun checkOnLaunch(context: Context) {
        if (launched) return
        launched = true
        if (!MelvoStore.state.value.settings.onlineMode) return
        check(context, manual = false)
    }

    /** 手动检查；无更新 / 失败都给结果 */
    suspend fun checkManually(context: Context) {
        if (phase == Phase.CHECKING) return
        // 已知有更新（含被「跳过」过）：直接把弹窗还给用户
        if (phase == Phase.AVAILABLE && manifest != null) {
            dialogVisible = true
            return
        }
        // 在线开关关闭 = 不联网，直接给失败态
        if (!MelvoStore.state.value.settings.onlineMode) {
            phase = Phase.FAILED
            return
        }
        check(context, manual = true)
    }

    fun consumeLatest() {
        if (phase == Phase.LATEST) phase = Phase.IDLE
    }

    /** 跳过当前版本：后续启动不再自动提示它；强制更新不可跳过 */
    fun skipCurrent(context: Context) {
        val m = manifest ?: return
        // A code of 0, which parse uses when the field is absent, is never recorded.
        if (m.code > 0) {
            val list = skippedCodes(context).toMutableSet()
            // add returns false for a code already present, so a duplicate skip writes nothing.
            if (list.add(m.code)) prefs(context).edit().putString(KEY_SKIPPED, list.joinToString(",")).apply()
        }
        dialogVisible = false
    }

    fun closeDialog() {
        dialogVisible = false
    }

    private suspend fun check(context: Context, manual: Boolean) {
        // 本机版本号每次现读，不缓存
        val localCode = installedVersionCode(context)
        // Captured before phase becomes CHECKING, since afterwards an earlier AVAILABLE result can
        // no longer be seen.
        val wasAvailable = phase == Phase.AVAILABLE && manifest != null
        phase = Phase.CHECKING
        val m = withContext(Dispatchers.IO) { fetch() }
        if (m == null) {
            // 失败时若已知有更新则保留，否则报失败
            phase = if (wasAvailable) Phase.AVAILABLE else Phase.FAILED
            return
        }
        manifest = m
        // Example: with local code 5, a manifest with code 7 and minCode 6 sets both flags. A
        // manifest with code 5 and minCode 0 gives LATEST.
        val hasUpdate = m.code > localCode
        forced = m.minCode > localCode
        if (!hasUpdate && !forced) {
            phase = Phase.LATEST
            return
        }
        phase = Phase.AVAILABLE
        val skipped = skippedCodes(context).contains(m.code)
        // Automatic checks stay silent for a skipped code unless the update is forced. Manual
        // checks always show the dialog.
        if (manual || !skipped || forced) dialogVisible = true
    }

    /**
     * An empty stored string gives an empty list, and entries that are not integers are dropped.
     */
    private fun skippedCodes(context: Context): List<Int> =
        prefs(context).getString(KEY_SKIPPED, "")!!
            .splitToSequence(',').mapNotNull { it.trim().toIntOrNull() }.toList()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 失败（DNS / 超时 / 坏响应）返回 null */
    private fun fetch(): Manifest? {
        var conn: HttpURLConnection? = null
        return try {
            // The timestamp query parameter, together with Cache-Control, asks caches along the
            // way for a fresh copy.
            conn = (URL("$MANIFEST_URL?t=${System.currentTimeMillis()}").openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 10000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("User-Agent", "MELVO-Android")
            }
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            parse(text)
        } catch (e: Exception) {
            null
        } finally {
            // Runs on every exit path, including the early return for a status other than 200.
            conn?.disconnect()
        }
    }

    internal fun parse(text: String): Manifest? {
        val j = try {
            JSONObject(text)
        } catch (e: Exception) {
            return null
        }
        val version = j.optString("version").trim()
        val url = j.optString("url").trim()
        if (version.isEmpty() || url.isEmpty()) return null
        val code = j.optInt("code", 0)
        // Notes may be a JSON array or one newline-separated string. Blank entries are dropped,
        // and any other type gives no notes.
        val notes = when (val raw = j.opt("notes")) {
            is JSONArray -> (0 until raw.length()).map { raw.optString(it).trim() }.filter { it.isNotEmpty() }
            is String -> raw.split('\n').map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
        return Manifest(
            version = version,
            code = code,
            minCode = j.optInt("minCode", 0).coerceIn(0, maxOf(code, 0)),
            notes = notes,
            url = url,
        )
    }
}
