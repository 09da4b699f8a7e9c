/*
 * Builds a two-pane settings screen: a fixed-width list on the left and a detail pane on the right
 * that fills the rest. One remembered integer, selected, links the two. Each list row writes a
 * value into it, and the right pane picks its content with a when over that same value. The back
 * control either pops the navigator or, when the shell is embedded, resets navigation to a root.
 * SettingsPadDetailBody supplies the pane shown for the first two selections.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.data.CoverSpec
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * The embedded flag decides what the back control does. listWidth fixes the left column at 320dp
 * by default, and cover is passed unchanged to whichever detail pane is shown.
 */
@Composable
private fun SettingsPadShell(
    navigator: Navigator,
    cover: CoverSpec?,
    embedded: Boolean,
    listWidth: Dp = 320.dp,
    modifier: Modifier = Modifier,
) {
    // P is the palette read from the composition. The selected value below is held with remember,
    // so it starts at 0, the first display-size row, each time the shell enters composition.
    val P = LocalMelvoPalette.current
    // selected: 0..3 = theme/size/data/version
    var selected by remember { mutableIntStateOf(0) }
    // The background is applied before the status and navigation bar padding, so the colour fills
    // behind the system bars while the content is inset from them.
    Row(modifier = modifier
        .fillMaxSize()
        .background(P.background)
        .statusBarsPadding()
        .navigationBarsPadding()) {
        // Left: settings list
        Column(
            modifier = Modifier.width(listWidth).fillMaxSize().background(P.surfaceRaised),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clip(RoundedCornerShape(R.rXs))
                        .clickable {
                            // With embedded false, the back control pops the navigator. With
                            // embedded true, it empties navigator.stack and sets selectedRoot to
                            // PILLAR_WATCH instead of popping.
                            if (!embedded) navigator.pop() else {
                                navigator.stack.clear()
                                navigator.selectedRoot = PILLAR_WATCH
                            }
                        }.padding(end = 8.dp, top = 6.dp, bottom = 6.dp),
                ) {
                    Icon(IcCaret, contentDescription = "返回", tint = P.secondary,
                         modifier = Modifier.size(10.dp).graphicsLayer { rotationZ = 180f })
                    Spacer(Modifier.width(8.dp))
                    MvEyebrow(text = "返回", color = P.secondary)
                }
                Spacer(Modifier.weight(1f))
                Box(Modifier.size(6.dp).clip(CircleShape).background(P.accent))
                Spacer(Modifier.width(8.dp))
                MvEyebrow(text = "SETTINGS")
            }
            // weight(1f) gives the list all the height left between the header row and the footer
            // row.
            Column(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp)) {
                Spacer(Modifier.height(16.dp))
                MvEyebrow(text = "偏好设置"); Spacer(Modifier.height(10.dp))
                // Each display-size row sets selected to its own index, so entry 0 maps to case 0
                // and entry 1 to case 1 in the detail when. The data and version rows below use
                // the fixed values 2 and 3.
                DisplaySize.entries.forEachIndexed { i, ds ->
                    SettingsPadItem(
                        title = ds.label,
                        subtitle = "当前页面大小",
                        trailing = {
                            // Selected row shows a small accent square, others a chevron
                            if (selected == i) {
                                Box(
                                    Modifier.size(8.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(P.accent)
                                )
                            } else {
                                Chevron()
                            }
                        },
                        onClick = { selected = i },
                    )
                }
                Spacer(Modifier.height(6.dp))
                MvEyebrow(text = "支持")
                Spacer(Modifier.height(10.dp))
                // This row and the version row follow the same marker rule as the display-size
                // rows, keyed to 2 and 3.
                SettingsPadItem("数据", "本地数据与导出",
                    trailing = {
                        if (selected == 2) {
                            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(P.accent))
                        } else {
                            Chevron()
                        }
                    },
                    onClick = { selected = 2 })
                SettingsPadItem("版本", Version.displayString,
                    trailing = {
                        if (selected == 3) {
                            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(P.accent))
                        } else {
                            Chevron()
                        }
                    },
                    onClick = { selected = 3 })
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp)) {
                Spacer(Modifier.weight(1f)); MvEyebrow(text = "宁静是觉察的入口")
            }
        }
        // A 1dp full-height rule separates the list column from the detail pane.
        Spacer(Modifier.width(1.dp).fillMaxHeight().background(P.rule))
        // Right: detail of selected
        Column(Modifier.weight(1f).fillMaxHeight().background(P.background)) {
            // Example: tapping the data row sets selected to 2, so this when recomposes and shows
            // SettingsDataPane in place of the appearance pane. Any value outside 0..3 falls
            // through to SettingsOverview.
            when (selected) {
                0, 1 -> SettingsPadDetailBody(cover)
                2 -> SettingsDataPane(
                    previewText = EncodeQrText().getOrElse { SyncUi.encodeError(it) },
                    qrSize = 240.dp,
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                )
                3 -> SettingsAboutPane(
                    cover,
                    showIdentity = false,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> SettingsOverview(cover)
            }
        }
    }
}


/**
 * Serves selections 0 and 1 alike: the appearance pane fills the detail column with 32dp padding
 * and a 24dp gap, so both display-size rows show the same content.
 */
@Composable
private fun SettingsPadDetailBody(cover: CoverSpec?) {
    SettingsAppearancePane(
        cover = cover,
        modifier = Modifier.fillMaxSize(),
        padding = 32.dp,
        gap = 24.dp,
    )
}
