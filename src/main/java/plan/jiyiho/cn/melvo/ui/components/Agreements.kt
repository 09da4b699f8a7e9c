/*
 * Opens the online agreement pages and the QQ group invite, and shows the agreement text inside
 * the app. openAgreementPage and joinQqGroup both wrap startActivity in runCatching and show a
 * Toast when no attempt succeeds. AgreementSheet picks its title and sections from kind:
 * AgreementUser selects the user agreement, and any other value selects the privacy policy. The
 * sheet is open only while kind is non-null.
 */
package plan.jiyiho.cn.melvo.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// QQ 群邀请链接（一键加群）。
const val QqGroupUrl = "https://qm.qq.com/q/YOUR_GROUP_KEY"

// 用户协议 / 隐私政策 的线上页面链接。
const val AgreementUrlUser = "https://docs.example/MELVO/agreement.html"
const val AgreementUrlPrivacy = "https://docs.example/MELVO/privacy.html"

// 协议种类：AgreementSheet / openAgreementPage 的 kind 参数取值。
const val AgreementUser = "user"
const val AgreementPrivacy = "privacy"

/** 在浏览器中打开协议页；打不开时给出提示。 */
fun openAgreementPage(ctx: Context, kind: String) {
    // Only the exact string AgreementUser maps to the user page. Any other kind, including a
    // misspelled one, opens the privacy page.
    val url = if (kind == AgreementUser) AgreementUrlUser else AgreementUrlPrivacy
    // startActivity throws when no installed app handles the VIEW intent. runCatching turns that
    // exception into a failure result instead of a crash.
    val opened = runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
    if (opened.isFailure) {
        Toast.makeText(ctx, "未找到可用的浏览器，无法打开链接", Toast.LENGTH_SHORT).show()
    }
}

// 端内展示的协议正文：每项为（小标题，正文）。
private val USER_AGREEMENT: List<Pair<String, String>> = listOf(
    "服务性质" to "予声 MELVO 是一款本地音乐播放工具。播放、歌单、收藏、歌词等功能全部基于你设备上已有的音频文件；应用不提供音乐下载，也不附带任何商业音乐内容。",
    "你的义务" to "请确保你对播放的音频文件拥有合法使用权（自行创作、购买或获得授权）。请勿利用本应用侵犯他人著作权。",
    "数据与账号" to "本应用无需注册或登录，不向任何服务器上传你的使用记录。歌单、收藏、设置等仅保存在你的设备本地，卸载应用或清除数据后将被删除。",
    "协议更新" to "本协议会随版本迭代更新，重大变更将在应用的「关于」页面说明。继续使用即表示你接受更新后的协议。",
    "适用法律" to "本协议适用中华人民共和国法律。",
)

private val PRIVACY_POLICY: List<Pair<String, String>> = listOf(
    "我们不收集什么" to "本应用不收集个人信息，没有账号体系，不接入广告或第三方统计 SDK。",
    "我们何时联网" to "仅在歌词匹配时，应用会把歌曲的标题、艺术家、专辑名发送给公开歌词库 LRCLIB，用于查找歌词文本；匹配结果保存在你的设备本地。除此之外，应用不发起任何网络请求。",
    "权限说明" to "音频读取权限仅用于扫描和播放你设备上的音乐文件；通知权限仅用于显示播放控制。相关数据都留在你的设备上，不会上传。",
    "本地存储" to "播放历史、歌单、收藏与歌词缓存都保存在设备的本应用私有目录中，你可以在设置里随时清除。",
    "未成年人" to "本应用不收集任何用户信息，适合各年龄段使用。",
)

/** 打开 QQ 群：装了手机 QQ 时先用 mqq 协议拉起 QQ 进群，再试让 QQ 打开邀请页；
 *  都拉不起（或没装 QQ）时退回浏览器打开邀请页，仍失败则提示。 */
fun joinQqGroup(ctx: Context) {
    // The invite URL is percent-encoded so that its ':' and '/' characters stay inside the url
    // query parameter of the mqq link.
    val fromQqUrl = "mqqopensdkapi://bizAgent/qm/qr?url=" + Uri.encode(QqGroupUrl)

    // getPackageInfo throws when the package is absent, so isSuccess reports whether mobile QQ is
    // installed.
    val qqInstalled = runCatching {
        ctx.packageManager.getPackageInfo("com.tencent.mobileqq", 0)
    }.isSuccess

    if (qqInstalled) {
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fromQqUrl)))
        }.onSuccess { return }
        // The second route sends the plain https invite to QQ via setPackage. If QQ cannot handle
        // it, the call throws instead of falling through to a browser.
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(QqGroupUrl)).setPackage("com.tencent.mobileqq")
            )
        }.onSuccess { return }
    }

    // 没装手机 QQ，或者拉不起：退回网页版邀请页。
    val opened = runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(QqGroupUrl)))
    }
    if (opened.isFailure) {
        Toast.makeText(ctx, "没有可用的方式打开加群链接", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun AgreementSheet(kind: String?, onDismiss: () -> Unit) {
    val p = LocalMelvoPalette.current
    // Closing the sheet depends on the caller resetting kind to null in onDismiss.
    MvSheet(onDismiss = onDismiss, open = kind != null) {
        val title = if (kind == AgreementUser) "用户协议" else "隐私政策"
        // When kind is null the privacy sections are chosen, but the sheet is closed in that case.
        val sections = if (kind == AgreementUser) USER_AGREEMENT else PRIVACY_POLICY
        Text(title, color = p.onSurface, style = MvText.title, modifier = Modifier.padding(top = 4.dp, bottom = 2.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(360.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Each Pair is destructured into a heading and a body. The body is drawn in the
            // secondary colour with a 19sp line height.
            sections.forEach { (heading, body) ->
                Text(heading, color = p.onSurface, style = MvText.section, modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
                Text(body, color = p.secondary, style = MvText.meta, lineHeight = 19.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
            // The footer sits inside the scrolling column, so it appears only after the last
            // section has been scrolled past.
            Text(
                FOOTER,
                color = p.secondary, style = MvText.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp, bottom = 12.dp),
            )
        }
        // This adds bottom space below the scroll area, outside the scrolling content.
        Spacer(Modifier.height(Dim.gapSm))
    }
}

private const val FOOTER = "发布：Sample Studio　生效日期：2026 年 11 月 20 日"
