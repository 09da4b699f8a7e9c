package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

private val BG_MODES = listOf("关闭", "柔光封面", "流动封面")

/** 设置 (Profile)：最近专辑统计与各设置入口；平板交给 SettingsPadShell 双栏布局。 */
@Composable
fun ProfileScreen(
    bottomPadding: Dp, onOpenPlay: () -> Unit,
    onOpenAppear: () -> Unit, onOpenMusic: () -> Unit, onOpenAbout: () -> Unit,
    // 仅平板双栏布局使用
    onOpenExtra4: () -> Unit = {}, onOpenExtra5: () -> Unit = {}, onOpenExtra6: () -> Unit = {},
    onOpenExtra7: () -> Unit = {},
    onPick: (String, String) -> Unit = { _, _ -> },
) {
    val p = LocalMelvoPalette.current
    val state by MelvoStore.state.collectAsState()
    // Keyed on history so recentAlbums reruns only when history changes, not on every other
    // settings emission.
    val recent = remember(state.history) { recentAlbums(state.history) }
    // Only the newest recent album tints the header, and only when headerWash is on; with no
    // history it stays null and no wash is drawn.
    val headSpec = if (state.settings.headerWash) recent.firstOrNull() else null
    // 平板：整屏交给双栏外壳
    if (rememberMvWindow().padShell) {
        SettingsPadShell(
            recent, headSpec, bottomPadding,
            onOpenExtra4, onOpenExtra5, onOpenExtra6,
            onOpenExtra7, onPick, onOpenAbout,
        )
        // Returning here keeps the single-column layout below from composing at all on tablets.
        return
    }
    Box(Modifier.fillMaxSize().background(p.background)) {
        // Drawn before the LazyColumn so the wash sits behind the list inside the Box.
        if (headSpec != null) HeaderWash(headSpec)
        // The status-bar inset goes into contentPadding rather than a Box padding, so the list can
        // scroll under the status bar while its first item starts clear of it.
        val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = statusTop + 4.dp, bottom = bottomPadding),
            verticalArrangement = Arrangement.spacedBy(Dim.gap),
        ) {
            item {
                Text(
                    "设置", color = p.onSurface, style = MvText.hero,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Dim.margin),
                )
            }
            item { StatsCard(recent, Modifier.padding(horizontal = Dim.margin)) }
            item {
                RowCard(Modifier.padding(horizontal = Dim.margin)) {
                    SettingRow("播放与音效", null, MvIcons.Outlined.playCircleOutline, {}, onClick = onOpenPlay, showArrow = true)
                    Hairline()
                    SettingRow("外观", null, MvIcons.Outlined.palette, {}, onClick = onOpenAppear, showArrow = true)
                    Hairline()
                    SettingRow("音乐与数据", null, MvIcons.Outlined.libraryMusic, {}, onClick = onOpenMusic, showArrow = true)
                }
            }
            item {
                RowCard(Modifier.padding(horizontal = Dim.margin)) {
                    SettingRow("关于 MELVO", null, Icons.Outlined.Info, {}, onClick = onOpenAbout, showArrow = true)
                }
            }
            item {
                Text(
                    "Example Studio",
                    letterSpacing = 2.sp, color = p.secondary, textAlign = TextAlign.Center,
                    style = MvText.caption,
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
                )
            }
        }
    }
}
