package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 行内容的水平内缩；卡片容器提供（如 Dim.gap），默认 0。 */
val LocalRowBleed = compositionLocalOf { 0.dp }

/** 圆形图标按钮：[size] 点击区域，[iconSize] 图标。 */
@Composable
fun IconBtn(
    icon: ImageVector,
    tint: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    iconSize: Dp = Dim.icon,
) {
    Box(
        modifier.size(size).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, icon.name, Modifier.size(iconSize), tint = tint) }
}

/** 设置行：图标、标题（可带副标题）、右侧内容，可选箭头；有 onClick 时整行可点。 */
@Composable
fun SettingRow(
    label: String,
    sub: String? = null,
    icon: ImageVector? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    onClick: (() -> Unit)? = null,
    showArrow: Boolean = false,
) {
    val p = LocalMelvoPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = LocalRowBleed.current),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(Dim.icon), tint = p.onSurface)
            Spacer(Modifier.width(Dim.gapSm))
        }
        Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
            Text(label, style = MvText.item, color = p.onSurface)
            if (sub != null) Text(sub, style = MvText.caption, color = p.secondary)
        }
        trailing()
        if (showArrow) Icon(MvIcons.Outlined.chevronRight, null, Modifier.size(Dim.iconSm), tint = p.secondary)
    }
}

/** 开关。 */
@Composable
fun MvSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    val p = LocalMelvoPalette.current
    Switch(
        checked, onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = p.surface, checkedTrackColor = p.onSurface,
            uncheckedThumbColor = p.secondary, uncheckedTrackColor = p.divider, uncheckedBorderColor = p.divider,
        ),
    )
}

/** 空状态：居中的说明文字，下方可放操作。 */
@Composable
fun MvEmpty(text: String, modifier: Modifier = Modifier, content: (@Composable ColumnScope.() -> Unit)? = null) {
    val p = LocalMelvoPalette.current
    Column(
        modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = Dim.margin),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Dim.gapSm),
    ) {
        Text(text, style = MvText.meta, color = p.secondary)
        content?.invoke(this)
    }
}

/** 分区标题，右侧可带一个文字入口。 */
@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    onTrailing: (() -> Unit)? = null,
    trailingPrimary: Boolean = false,
) {
    val p = LocalMelvoPalette.current
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MvText.section, color = p.onSurface, modifier = Modifier.weight(1f))
        if (trailing != null) {
            Text(
                trailing, style = MvText.meta, color = if (trailingPrimary) p.onSurface else p.secondary,
                modifier = if (onTrailing != null) Modifier.clickable(onClick = onTrailing) else Modifier,
            )
        }
    }
}

/** 秒数格式化为 m:ss。 */
fun fmtDur(sec: Float): String {
    val s = sec.toInt().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

fun fmtDur(sec: Int): String = fmtDur(sec.toFloat())

/** 分段选择器；[equalWidth] 时各段等分宽度。 */
@Composable
fun MvSegment(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier, equalWidth: Boolean = false) {
    val p = LocalMelvoPalette.current
    Row(modifier.clip(RoundedCornerShape(Dim.chipRadius)).background(p.divider).padding(3.dp)) {
        options.forEachIndexed { i, o ->
            Box(
                (if (equalWidth) Modifier.weight(1f) else Modifier)
                    .clip(RoundedCornerShape(Dim.chipRadius - 2.dp))
                    .background(if (i == selected) p.surface else Color.Transparent)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) { Text(o, style = MvText.meta, color = if (i == selected) p.onSurface else p.secondary) }
        }
    }
}

/** 竖直滑杆（均衡器一段）：[min]..[max]，上大下小；拖动或点按改值。 */
@Composable
fun MvVSlider(value: Float, onChange: (Float) -> Unit, height: Dp, min: Float = -8f, max: Float = 8f) {
    val p = LocalMelvoPalette.current
    val frac = ((value - min) / (max - min)).coerceIn(0f, 1f)
    fun at(y: Float, h: Int) = (max - (y / h).coerceIn(0f, 1f) * (max - min))
    Box(
        Modifier
            .width(28.dp)
            .height(height)
            .semantics {
                progressBarRangeInfo = ProgressBarRangeInfo(value, min..max)
                setProgress { v -> onChange(v.coerceIn(min, max)); true }
            }
            .pointerInput(min, max) { detectTapGestures { onChange(at(it.y, size.height)) } }
            .pointerInput(min, max) { detectVerticalDragGestures { c, _ -> onChange(at(c.position.y, size.height)) } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Box(Modifier.width(4.dp).fillMaxHeight().clip(CircleShape).background(p.divider))
        Box(Modifier.width(4.dp).fillMaxHeight(frac).clip(CircleShape).background(p.onSurface))
    }
}

/** 可点的元信息文字（歌名 / 歌手 / 专辑）。 */
@Composable
fun MvMetaLink(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(text, modifier.clickable(onClick = onClick), color = color, style = style, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** 二级页顶栏：返回 + 标题。 */
@Composable
fun MvNavBar(title: String, onBack: () -> Unit) {
    val p = LocalMelvoPalette.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onBack)
        Spacer(Modifier.width(6.dp))
        Text(title, style = MvText.section, color = p.onSurface)
    }
}

/** 文字胶囊按钮；[active] 时以 [activeColor] 填充。 */
@Composable
fun MvIconButton(symbol: String, onClick: () -> Unit, active: Boolean, activeColor: Color, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    Box(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) activeColor else p.divider)
            .clickable(onClick = onClick)
            .then(modifier) // inside the click, so a caller's own press gesture sees the press first
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) { Text(symbol, style = MvText.meta, color = if (active) Color.White else p.onSurface) }
}
