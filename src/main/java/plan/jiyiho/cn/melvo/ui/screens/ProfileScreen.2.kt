package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.Album
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

// Lays out the settings sidebar beside the selected settings section.
@Composable
private fun SettingsPadShell(
    albums: List<Album>,
    spec: CoverSpec,
    bottomPad: Dp,
    onSoundAction: () -> Unit,
    onLibraryAction: () -> Unit,
    onMusicDataAction: () -> Unit,
    onAboutAction: () -> Unit,
    onExport: (String, String) -> Unit,
    onDebugThemeAction: () -> Unit,
) {
    val palette = LocalMelvoPalette.current
    val density = LocalDensity.current
    // The status bar inset is read in pixels and converted to dp. The 24.dp floor keeps headroom
    // when the inset is zero, e.g. an inset of 0 gives a top padding of 24 + 12 = 36dp, and an
    // inset of 32dp gives 44dp.
    val statusTop = with(density) { WindowInsets.statusBars.getTop(this).toDp() }
    val topPad = maxOf(statusTop, 24.dp)
    // -1 shows the overview, otherwise the index of the selected section
    var route by remember { mutableIntStateOf(-1) }

    Row(Modifier.fillMaxSize().background(palette.background)) {
        Column(
            Modifier
                .width(268.dp)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(top = topPad + 12.dp, bottom = bottomPad)
        ) {
            Text(
                "设置",
                Modifier.padding(horizontal = Dim.margin),
                style = MvText.hero,
                color = palette.onSurface,
            )
            Spacer(Modifier.height(Dim.gap))
            StatsCard(albums, Modifier.padding(horizontal = Dim.margin))
            Spacer(Modifier.height(Dim.gap))
            val settingsItems = listOf(
                Triple(0, "播放与音效", MvIcons.Outlined.playCircleOutline),
                Triple(1, "外观", MvIcons.Outlined.palette),
                Triple(2, "音乐与数据", MvIcons.Outlined.libraryMusic),
                Triple(3, "关于 MELVO", Icons.Outlined.Info),
            )
            RowCard(Modifier.padding(horizontal = Dim.margin)) {
                // Rows set route to their list position, not the Triple's first value, so the
                // order of settingsItems must match the branches of the when below.
                settingsItems.forEachIndexed { i, (_, title, icon) ->
                    if (i > 0) Hairline()
                    SettingRow(
                        title,
                        icon = icon,
                        trailing = {
                            Icon(
                                MvIcons.Outlined.chevronRight,
                                null,
                                tint = palette.onSurfaceVariant,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                        onClick = { route = i },
                    )
                }
            }
        }

        // The detail pane takes all width left after the fixed 268dp sidebar.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(palette.background)
                .border(
                    1.dp,
                    palette.divider,
                    RoundedCornerShape(topStart = 20.dp, bottomStart = 0.dp),
                )
        ) {
            // Each section's close action returns to the overview by resetting route to -1, not by
            // leaving the screen.
            val closeSettings = { route = -1 }
            // The else branch catches -1 and any index without a matching branch, so an unknown
            // route falls back to the overview.
            when (route) {
                0 -> PlaybackSoundScreen(closeSettings, onSoundAction, onLibraryAction)
                1 -> AppearanceScreen(closeSettings)
                2 -> MusicDataScreen(closeSettings, onMusicDataAction, onExport)
                3 -> AboutScreen(closeSettings, true, onDebugThemeAction)
                else -> SettingsOverview(spec)
            }
        }
    }
}
