/*
 * Shows the app-update dialog by reading shared state from UpdateCheck (the manifest, the forced
 * flag and dialog visibility) and from UpdateApk (the download phase, progress and error). On
 * first composition it attaches and restores the downloader, then runs the launch check. While a
 * download is running, waiting for permission or installing, it polls UpdateApk every second. Once
 * a manifest exists, it maps the download phase to the button label, the status line and the
 * progress bar. The confirm button then sends the action to the UpdateApk call that matches the
 * current phase.
 */
package plan.jiyiho.cn.melvo.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import plan.jiyiho.cn.melvo.data.UpdateApk
import plan.jiyiho.cn.melvo.data.UpdateCheck
import plan.jiyiho.cn.melvo.ui.components.MvDialog
import plan.jiyiho.cn.melvo.ui.components.MvDialogButtons
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * 启动时检查更新并弹出版本提示。可忽略的版本可关闭、可跳过;强制更新不可关闭。
 * "立即更新"→ 后台下载安装包,完成后自动打开系统安装器;
 * "用浏览器下载"→ 交给浏览器下载。
 */
@Composable
fun UpdateHost() {
    // This context is passed to every UpdateApk and UpdateCheck call below and is used for the
    // browser-failure Toast.
    val context = LocalContext.current
    val palette = LocalMelvoPalette.current

    // 挂载下载器;恢复上次进行/完成的下载;启动后查一次更新。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this block once each time the host enters composition: attach,
        // then restore, then a 1600 ms wait before the update check.
        UpdateApk.attach(context)
        UpdateApk.restore(context)
        delay(1600)
        UpdateCheck.checkOnLaunch(context)
    }

    // These values are read fresh on every recomposition, so the dialog always reflects whatever
    // the two holders contain at that moment.
    val m = UpdateCheck.manifest
    val forced = UpdateCheck.forced
    val apk = UpdateApk.state

    // 强更弹窗显示时吞掉返回键。
    BackHandler(enabled = UpdateCheck.dialogVisible && forced) { }

    // 下载、等待授权、安装期间每秒刷新一次状态。
    val phase = apk.phase
    // The effect is keyed on phase, so a phase change cancels the old loop and starts a new one.
    // The loop checks UpdateApk.state live rather than the captured phase. For example, if refresh
    // moves DOWNLOADING to READY, the while condition fails and polling stops.
    LaunchedEffect(phase) {
        while (UpdateApk.state.phase == UpdateApk.Phase.DOWNLOADING ||
            UpdateApk.state.phase == UpdateApk.Phase.NEED_PERMISSION ||
            UpdateApk.state.phase == UpdateApk.Phase.INSTALLING
        ) {
            delay(1000)
            UpdateApk.refresh(context)
        }
    }

    // This returns early while there is no manifest, so the dialog below is skipped. The
    // BackHandler and polling effect above are already registered and stay active.
    if (m == null) return

    // The result is remembered per context, so the installed version name is read once and not on
    // every recomposition.
    val current = remember(context) { UpdateCheck.installedVersionName(context) }
    // APK 下载只对"当前弹窗这个版本"的状态有效;版本变了按空闲重来,免得拿别的版本的进度顶。
    val apkPhase = if (apk.phase == UpdateApk.Phase.IDLE || apk.version != m.version) {
        UpdateApk.Phase.IDLE
    } else {
        apk.phase
    }

    // The when covers every phase. A negative progress means the size is unknown, so the label
    // without a percentage is used.
    val primaryText = when (apkPhase) {
        UpdateApk.Phase.IDLE -> "立即更新"
        UpdateApk.Phase.DOWNLOADING ->
            if (apk.progress >= 0) "下载中 ${apk.progress}%" else "正在下载…"
        UpdateApk.Phase.READY -> "立即安装"
        UpdateApk.Phase.NEED_PERMISSION -> "去允许"
        UpdateApk.Phase.INSTALLING -> "等待安装"
        UpdateApk.Phase.FAILED -> "重试"
    }
    // IDLE is the only phase with an empty status, which hides the status Text further down.
    val statusText = when (apkPhase) {
        UpdateApk.Phase.IDLE -> ""
        UpdateApk.Phase.DOWNLOADING ->
            if (apk.progress >= 0) "下载中 ${apk.progress}%，完成后会自动打开系统安装器"
            else "正在下载，完成后会自动打开系统安装器"
        UpdateApk.Phase.READY -> "安装包已就绪，点「立即安装」继续"
        UpdateApk.Phase.NEED_PERMISSION -> "需要先允许予声安装应用，允许后会自动继续"
        UpdateApk.Phase.INSTALLING -> "已打开系统安装器，按提示完成安装"
        UpdateApk.Phase.FAILED -> "下载失败：${apk.error}"
    }

    // "当前 x · 最新 y":只有版本号加粗,其余文字沿用 Text 传入的颜色。
    val versionLine = remember(current, m.version) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = Color.Unspecified)) { append("当前 ") }
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(current) }
            append(" · 最新 ")
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(m.version) }
        }
    }

    // Forced updates are blocked from closing in three places: this onDismiss, dismissOnBackPress and
    // the BackHandler above. All three must change together.
    MvDialog(
        onDismissRequest = { if (!forced) UpdateCheck.closeDialog() },
        open = UpdateCheck.dialogVisible,
        dismissOnBackPress = !forced,
    ) {
        Text(
            text = "版本更新",
            color = palette.secondary,
            style = MvText.tiny.copy(letterSpacing = 2.sp),
        )
        Text(
            text = if (forced) "需要更新到最新版本" else "发现新版本",
            color = palette.onSurface,
            style = MvText.title,
        )
        Text(
            text = versionLine,
            color = palette.secondary,
            style = MvText.meta,
            modifier = Modifier.padding(top = 2.dp),
        )
        // With no notes the card is left out completely. Otherwise it grows up to 132 dp, and
        // longer text scrolls inside it.
        if (m.notes.isNotEmpty()) {
            // 更新说明卡片:每条前加圆点,超出高度可纵向滚动
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 132.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.background)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                m.notes.forEach { line ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The 6 dp top padding lowers the 4 dp dot so it lines up with the first
                        // text line, since the Row aligns to Top.
                        Box(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .size(4.dp)
                                .clip(CircleShape)
                                .background(palette.secondary.copy(alpha = 0.7f)),
                        )
                        Text(
                            text = line,
                            color = palette.secondary,
                            style = MvText.meta,
                            lineHeight = 17.sp,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        if (apkPhase == UpdateApk.Phase.DOWNLOADING) {
            // 进度条:divider 作底,已下载部分用 accent;进度未知时显示固定长度。
            val frac = if (apk.progress >= 0) (apk.progress / 100f).coerceIn(0.02f, 1f) else 0.18f
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(palette.divider),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(frac)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(palette.accent),
                )
            }
        }
        // The status line is shown for every phase except IDLE.
        if (statusText.isNotEmpty()) {
            Text(
                text = statusText,
                color = palette.secondary,
                style = MvText.meta,
                lineHeight = 17.sp,
            )
        }
        // 空闲或下载失败时提供用浏览器下载的入口
        if (apkPhase == UpdateApk.Phase.IDLE || apkPhase == UpdateApk.Phase.FAILED) {
            // pointerInput(Unit) installs the tap detector once. When openInBrowser returns false,
            // the user gets a short Toast instead of nothing happening.
            Row(
                modifier = Modifier
                    .pointerInput(Unit) {
                        detectTapGestures {
                            if (!UpdateApk.openInBrowser(context)) {
                                Toast.makeText(context, "没找到可用的浏览器", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = MvIcons.Outlined.openInBrowser,
                    contentDescription = null,
                    tint = palette.accent,
                    modifier = Modifier.size(15.dp),
                )
                Text("用浏览器下载", color = palette.accent, style = MvText.meta)
            }
        }
        // Confirm is disabled during DOWNLOADING and INSTALLING, which is why those branches below
        // do nothing. When the update is forced, both the cancel text and its handler are null.
        MvDialogButtons(
            confirmText = primaryText,
            cancelText = if (forced) null else "跳过此版本",
            confirmEnabled = apkPhase != UpdateApk.Phase.DOWNLOADING &&
                apkPhase != UpdateApk.Phase.INSTALLING,
            onConfirm = {
                when (apkPhase) {
                    // FAILED retries with the same start call as IDLE, passing the manifest's url,
                    // version and code again.
                    UpdateApk.Phase.IDLE, UpdateApk.Phase.FAILED ->
                        UpdateApk.start(context, m.url, m.version, m.code)
                    UpdateApk.Phase.READY -> UpdateApk.installNow(context)
                    // After the permission screen, the status text says installation continues on
                    // its own. The one-second refresh loop keeps polling while the phase is
                    // NEED_PERMISSION.
                    UpdateApk.Phase.NEED_PERMISSION ->
                        UpdateApk.openInstallPermission(context)
                    UpdateApk.Phase.DOWNLOADING,
                    UpdateApk.Phase.INSTALLING,
                    -> Unit
                }
            },
            onCancel = if (forced) null else ({ UpdateCheck.skipCurrent(context) }),
        )

        if (forced) {
            // 强更说明:锁图标 + 一行提示文字,颜色随深浅色主题切换。
            val sealColor = Color(if (palette.isDark) 0xFFCE8B4FL else 0xFFB3541EL)
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Lock,
                    contentDescription = null,
                    tint = sealColor,
                    modifier = Modifier.size(14.dp),
                )
                Text(
                    "此版本已不可继续使用",
                    color = sealColor,
                    style = MvText.caption,
                )
            }
        }
    }
}
