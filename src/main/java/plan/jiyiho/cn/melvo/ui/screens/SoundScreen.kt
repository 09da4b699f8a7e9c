/*
 * Renders the sound-effects and playback-speed subpage in Compose. It reads settings from
 * MelvoStore's state and the current speed from PlayerController's state, and writes changes back
 * through MelvoStore.setEqOn, setEqCurve, setEqBand and PlayerController.setSpeed. The highlighted
 * preset is never stored: each composition recomputes it by matching the current band gains
 * against FxGroups, so a hand-tuned curve that equals a preset lights that preset's chip. The
 * status card, preset chips, per-band vertical sliders and speed chips are built from small
 * private helpers (card, hairline, status line, chip); the hairline and status line take their
 * horizontal inset from LocalRowBleed.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import kotlin.math.abs
import plan.jiyiho.cn.melvo.data.EqPreset
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.BuiltIns
import plan.jiyiho.cn.melvo.player.EqEngine
import plan.jiyiho.cn.melvo.player.PlayerController
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.LocalRowBleed
import plan.jiyiho.cn.melvo.ui.components.MvSegment
import plan.jiyiho.cn.melvo.ui.components.MvSwitch
import plan.jiyiho.cn.melvo.ui.components.MvVSlider
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import plan.jiyiho.cn.melvo.ui.theme.MvText

// 「音效与倍速」子页 —— 预设音效、均衡、倍速。

/** 预设音效分组（均衡增益 dB，第一组第一个为原声/全平）。 */
private val FxGroups: List<Pair<String, List<EqPreset>>> = listOf(
    "风格" to listOf(
        EqPreset("原声", listOf(0f, 0f, 0f, 0f, 0f, 0f, 0f)),
        EqPreset("流行", listOf(-1f, 2f, 4f, 4f, 2f, -1f, -1f)),
        EqPreset("摇滚", listOf(3f, 1f, -2f, -1f, 1f, 3f, 3f)),
        EqPreset("古典", listOf(4f, 2f, 0f, -2f, 0f, 2f, 4f)),
        EqPreset("电子", listOf(5f, 3f, 0f, -2f, 1f, 3f, 5f)),
        EqPreset("曼哈顿", listOf(5f, 7f, 4f, -3f, 1f, 2f, -7f)),
        EqPreset("柏林之声", listOf(8f, 8f, 8f, -4f, -6f, -8f, -8f)),
        EqPreset("震撼低音", listOf(6f, 7f, 8f, 5f, -7f, -8f, -8f)),
    ),
    "人声" to listOf(
        EqPreset("人声增强", listOf(-2f, 0f, 2f, 4f, 4f, 2f, 0f)),
        EqPreset("播客语音", listOf(-6f, -4f, -1f, 1f, 4f, 3f, 1f)),
        EqPreset("现场人声", listOf(-4f, -2f, 0f, 2f, 4f, 4f, 3f)),
        EqPreset("人声纯净", listOf(-2f, -2f, -1f, 0f, 0f, 2f, 3f)),
    ),
    "场景" to listOf(
        EqPreset("低音增强", listOf(6f, 5f, 3f, 0f, 0f, 0f, 0f)),
        EqPreset("夜间轻听", listOf(-3f, -2f, 0f, 1f, 2f, -1f, -2f)),
        EqPreset("外放补偿", listOf(-6f, -3f, 0f, 2f, 5f, 5f, 4f)),
    ),
)

/**
 * Offered speeds. A chip is selected only when the player's speed is within 0.01 of its value, so
 * a speed set elsewhere that is not in this list leaves every chip unselected.
 */
private val FxSpeeds = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)

/**
 * Whole numbers drop the decimal part: 1f gives "1x" and 2f gives "2x", while 0.75f gives "0.75x"
 * and 1.25f gives "1.25x".
 */
private fun speedLabel(v: Float): String = (if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString()) + "x"

/** dB 数值格式：+5 / 0 / -3。 */
private fun dbLabel(v: Float): String {
    // toInt truncates toward zero, so 2.7 shows "+2" and -0.5 shows "0", with no sign, because n
    // is 0.
    val n = v.toInt()
    return if (n > 0) "+$n" else "$n"
}

/** 当前各段增益是否可对应到某个预设（用于高亮与状态展示）。 */
private fun matchPresetName(bands: List<Float>): String {
    // Both sides are truncated to whole dB before comparing, so a band at 4.6 still matches a
    // preset value of 4. List equality also checks size, so a curve with a different band count
    // never matches. The first match in group order wins, and "自定义" is returned when nothing
    // matches.
    val q = bands.map { it.toInt().toFloat() }
    return FxGroups.flatMap { it.second }.firstOrNull { it.bands.map { b -> b.toInt().toFloat() } == q }?.name ?: "自定义"
}

@Composable
fun SoundScreen(onBack: () -> Unit) {
    val p = LocalMelvoPalette.current
    // Reading .value from collectAsState subscribes this composable, so any store change
    // recomposes the screen with fresh settings.
    val settings = MelvoStore.state.collectAsState().value.settings
    val playbackState by PlayerController.state.collectAsState()
    // 当前选中的预设分组
    var group by remember { mutableStateOf(0) }
    val activeName = matchPresetName(settings.eqBands)
    // The checks run in order, so an engine that is attached while the effect is switched off
    // still reports "未启用".
    val status = when {
        !settings.eqOn -> "未启用"
        EqEngine.attached -> "正在处理"
        else -> "等待播放"
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.background)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        // 顶栏
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onBack)
            Spacer(Modifier.width(6.dp))
            Text("音效与倍速", style = MvText.section, color = p.onSurface, modifier = Modifier.weight(1f))
        }
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dim.margin)
                .padding(top = Dim.gapSm, bottom = Dim.gapLg),
        ) {
            // Provides Dim.gap only inside this card, so SettingRow, StatusLine and Hairline share
            // one horizontal inset and the dividers line up with the row text.
            CompositionLocalProvider(LocalRowBleed provides Dim.gap) {
                MvCard {
                    SettingRow("音效处理", null, null, {
                        MvSwitch(settings.eqOn, { MelvoStore.setEqOn(it) })
                    })
                    Hairline()
                    StatusLine("处理状态", status)
                    Hairline()
                    // Any count of zero or less is shown as "未接入" instead of a band number.
                    StatusLine("设备段数", if (EqEngine.realBandCount > 0) "${EqEngine.realBandCount} 段" else "未接入")
                    Hairline()
                    StatusLine("当前预设", activeName)
                }
            }

            Spacer(Modifier.height(Dim.gapLg))
            Text("预设音效", style = MvText.section, color = p.onSurface)
            Spacer(Modifier.height(10.dp))
            MvSegment(FxGroups.map { it.first }, group, { group = it }, Modifier.fillMaxWidth(), true)
            Spacer(Modifier.height(10.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A tap writes the preset's whole curve whether or not the effect is on. The chip
                // turns selected only after the store updates and matchPresetName finds that curve
                // again.
                FxGroups[group].second.forEach { preset ->
                    SoundChip(preset.name, activeName == preset.name) { MelvoStore.setEqCurve(preset.bands) }
                }
            }

            Spacer(Modifier.height(Dim.gapLg))
            MvCard(padding = 4.dp) {
                val window = rememberMvWindow()
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                    // One column is drawn per frequency in BuiltIns.eqFreqs. Bands missing from
                    // eqBands show as 0 dB, and extra stored bands are not shown.
                    for (i in BuiltIns.eqFreqs.indices) {
                        val db = settings.eqBands.getOrElse(i) { 0f }
                        Column(
                            Modifier.weight(1f),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(dbLabel(db), style = MvText.caption, color = p.onSurface)
                            // Drags are dropped while the effect is off. The slider keeps showing
                            // the stored value, so it cannot be moved until the switch is turned
                            // on. Wide windows get a taller track.
                            MvVSlider(value = db, onChange = { if (settings.eqOn) MelvoStore.setEqBand(i, it) }, height = if (window.wideContent) 210.dp else 180.dp)
                            Text("${BuiltIns.eqFreqs[i]}Hz", style = MvText.caption, color = p.secondary)
                        }
                    }
                }
            }

            Spacer(Modifier.height(Dim.gapLg))
            Text("倍速", style = MvText.section, color = p.onSurface)
            Spacer(Modifier.height(10.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FxSpeeds.forEach { s ->
                    SoundChip(speedLabel(s) + if (s == 1f) " 原速" else "", abs(playbackState.speed - s) < 0.01f) {
                        PlayerController.setSpeed(s)
                    }
                }
            }
        }
    }
}

/** 「标签 / 状态」只读行。 */
@Composable
private fun StatusLine(label: String, value: String) {
    val p = LocalMelvoPalette.current
    val pad = LocalRowBleed.current
    // Horizontal padding comes from LocalRowBleed so the label and value align with the Hairline
    // insets in the same card.
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = pad),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MvText.meta, color = p.secondary, modifier = Modifier.weight(1f))
        Text(value, style = MvText.item, color = p.onSurface, textAlign = TextAlign.End)
    }
}

@Composable
private fun SoundChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val p = LocalMelvoPalette.current
    val shape = RoundedCornerShape(Dim.chipRadius)
    // All three colours animate over 160 ms when the selection flips. Only the border uses
    // MvMotion.standard easing; the other two use tween's default easing.
    val bg by animateColorAsState(
        if (selected) p.onSurface.copy(alpha = 0.2f) else p.onSurface.copy(alpha = 0.07f),
        tween(160),
        label = "fxChipBg",
    )
    val fg by animateColorAsState(
        if (selected) p.onSurface else p.onSurface.copy(alpha = 0.62f),
        tween(160),
        label = "fxChipFg",
    )
    val border by animateColorAsState(
        if (selected) p.onSurface.copy(alpha = 0.34f) else p.onSurface.copy(alpha = 0.15f),
        tween(160, easing = MvMotion.standard),
        label = "fxChipBorder",
    )
    // clip comes before background and clickable, so both the fill and the press feedback stay
    // inside the rounded shape. The border is drawn with that same shape.
    Box(
        Modifier
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) { Text(text, style = MvText.item, color = fg) }
}

@Composable
private fun Hairline() {
    val p = LocalMelvoPalette.current
    val pad = LocalRowBleed.current
    // Padding is applied before height and background, so the 1 dp line is inset by the bleed
    // amount on both sides instead of spanning the full card width.
    Box(Modifier.fillMaxWidth().padding(horizontal = pad).height(1.dp).background(p.divider))
}

/** 圆角描边卡片，padding 为内容的水平内边距。 */
@Composable
private fun MvCard(
    modifier: Modifier = Modifier,
    padding: Dp = 0.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val p = LocalMelvoPalette.current
    val shape = RoundedCornerShape(Dim.cardRadius)
    // The caller's padding is applied last, so the surface fill and border cover the full width
    // and only the content is inset. The vertical inset is fixed at 4 dp.
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(p.surface)
            .border(1.dp, p.divider, shape)
            .padding(horizontal = padding, vertical = 4.dp),
    ) { content() }
}
