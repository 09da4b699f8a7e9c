/*
 * Lets the user pick one of three player styles from side-by-side canvas previews and, for style 0
 * only, reach a customisation row. PlayerStyleScreen keeps no selection of its own: it highlights
 * whichever card index equals style and passes tapped indices to onStyle, so the caller must feed
 * the new value back in. The window's wideContent flag picks both the preview set and the card
 * aspect ratio. StyleShot does all the drawing from fractions of the canvas size, and each of the
 * six Shot composables only fixes its colours, orientation and bar count.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.LocalRowBleed
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.runtime.CompositionLocalProvider

/**
 * Read by the same position as the preview list, so the label, the preview and the value sent to
 * onStyle stay in step; reordering one list means reordering the other.
 */
private val StyleNames = listOf("经典", "原生", "分栏")

/** 播放器样式：三种样式（经典 0 / 原生 1 / 分栏 2）各带预览，经典样式可进入自定义。 */
@Composable
fun PlayerStyleScreen(onBack: () -> Unit, onOpenDiy: () -> Unit, style: Int, onStyle: (Int) -> Unit) {
    val p = LocalMelvoPalette.current
    val wide = rememberMvWindow().wideContent
    val s = ComposableSingletonsPlayerStyleScreen
    // List order defines the style values: positions 0, 1 and 2 are what onStyle receives and what
    // style is compared against.
    val shots = if (wide) listOf(s.standardShotWide, s.amShotWide, s.ytmShotWide) else listOf(s.standardShot, s.amShot, s.ytmShot)
    Column(Modifier.fillMaxSize().background(p.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onBack)
            Spacer(Modifier.width(6.dp))
            Text("播放器样式", style = MvText.section, color = p.onSurface)
        }
        Row(Modifier.fillMaxWidth().padding(Dim.margin), horizontalArrangement = Arrangement.spacedBy(Dim.gapSm)) {
            shots.forEachIndexed { i, shot ->
                Column(Modifier.weight(1f).clickable { onStyle(i) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.fillMaxWidth().aspectRatio(if (wide) 1.6f else 0.56f).clip(RoundedCornerShape(Dim.cardRadius))
                            .border(if (i == style) 2.dp else 1.dp, if (i == style) p.onSurface else p.divider, RoundedCornerShape(Dim.cardRadius)),
                    ) { shot() }
                    Spacer(Modifier.height(8.dp))
                    Text(StyleNames[i], style = if (i == style) MvText.itemActive else MvText.item, color = if (i == style) p.onSurface else p.secondary)
                }
            }
        }
        // With a style outside 0 to 2, no card is highlighted and this row stays hidden.
        if (style == 0) {
            CompositionLocalProvider(LocalRowBleed provides Dim.margin) {
                SettingRow("自定义经典样式", "隐藏文字、调整底部按钮与流动动效", onClick = onOpenDiy, showArrow = true)
            }
        }
    }
}

/** 样式预览（示意图）：底色上一块封面、几条文字条与播放钮；[bars] 为歌词条数，宽屏左右排布。 */
@Composable
private fun StyleShot(bg: Color, fg: Color, wide: Boolean, bars: Int) {
    Canvas(Modifier.fillMaxSize().background(bg)) {
        val w = size.width; val h = size.height
        // Worked narrow case with w=100, h=200: the cover is a 62 square at (19, 28), text starts
        // at x=18 and is 64 wide, first bar at y=28+62+12=102, and the play dot has radius 9 at
        // (50, 176). Wide case with w=160, h=100: the cover is 60 at (12.8, 20) and the text
        // column runs from x=82.4, 64.8 wide, level with the cover top.
        val cover = if (wide) h * 0.6f else w * 0.62f
        val coverAt = if (wide) Offset(w * 0.08f, (h - cover) / 2f) else Offset((w - cover) / 2f, h * 0.14f)
        drawRoundRect(fg.copy(alpha = 0.85f), coverAt, Size(cover, cover), CornerRadius(cover * 0.08f))
        val textX = if (wide) coverAt.x + cover + w * 0.06f else w * 0.18f
        val textW = if (wide) w - textX - w * 0.08f else w * 0.64f
        var y = if (wide) coverAt.y else coverAt.y + cover + h * 0.06f
        // Each bar is 12% of textW shorter than the previous one and 5% of the height lower, so
        // four bars end at 64% width; only bar 0 uses 0.9 alpha, the rest 0.45.
        repeat(bars) { k ->
            drawRoundRect(fg.copy(alpha = if (k == 0) 0.9f else 0.45f), Offset(textX, y), Size(textW * (1f - k * 0.12f), h * 0.025f), CornerRadius(h * 0.0125f))
            y += h * 0.05f
        }
        drawCircle(fg, h * 0.045f, Offset(if (wide) textX + textW / 2f else w / 2f, h * 0.88f))
    }
}

/**
 * The Standard previews take surface and onSurface from the current palette, so they follow theme
 * changes; the others use fixed colours, and only the Ytm ones draw four bars.
 */
@Composable internal fun StandardShot() = StyleShot(LocalMelvoPalette.current.surface, LocalMelvoPalette.current.onSurface, false, 2)
@Composable internal fun AmShot() = StyleShot(Color(0xFF5C3D3A), Color.White, false, 2)
@Composable internal fun YtmShot() = StyleShot(Color(0xFF1B1F1C), Color.White, false, 4)
@Composable internal fun StandardShotWide() = StyleShot(LocalMelvoPalette.current.surface, LocalMelvoPalette.current.onSurface, true, 2)
@Composable internal fun AmShotWide() = StyleShot(Color(0xFF5C3D3A), Color.White, true, 2)
@Composable internal fun YtmShotWide() = StyleShot(Color(0xFF1B1F1C), Color.White, true, 4)
