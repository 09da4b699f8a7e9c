/*
 * Renders one row of a lazy lyric list from the row's distance to the current index. Distance
 * picks target scale, alpha, blur and tilt. While `holding` is true, a shared "clear" animation
 * pulls every row toward full size, full opacity, no blur and no tilt. The animated State holders
 * go to a graphics-layer block, and a seek object is built for clicks. The active row draws its
 * text twice: a dim base copy, and an overlay drawn through LyricClearBrush with the word and line
 * progress states. An optional second line follows, chosen by subMode.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import plan.jiyiho.cn.melvo.data.LrcLine
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

// 歌词列表中的单行：按与当前行的距离衰减缩放、透明度、模糊与倾斜，点击跳转到该行。
internal class LyricLineItem(
    private val items: List<LrcLine>,
    private val current: MutableIntState,
    private val holding: Boolean,
    private val densityV: Float,
    private val onSeekTo: (Int) -> Unit,
    private val canBlur: Boolean,
    private val holdIndex: MutableIntState,
    private val subMode: Int, // 0 关 / 1 音译 / 2 翻译
    private val pal: MelvoPalette,
    private val wordFrac: MutableFloatState,
    private val lineFrac: MutableFloatState,
) {
    /**
     * Called per list index; `i` must be a valid index into items, since items[i] is read
     * directly. Reading current.intValue here recomposes the row whenever the current index
     * changes.
     */
    @Composable
        operator fun invoke(
            scope: LazyItemScope,
            i: Int,
        ) {
            val line = items[i]
            // 当前行无效（<0）时按远端行处理
            val distance = if (current.intValue < 0) 9 else kotlin.math.abs(i - current.intValue)
            val above = i < current.intValue

            // holding 时所有行恢复清晰：满尺寸、不透明、无模糊、无倾斜
            val clearState =
                animateFloatAsState(
                    targetValue = if (holding) 1f else 0f,
                    animationSpec = tween(280, easing = FastOutSlowInEasing),
                    label = "lyricClear$i",
                )
            // clear runs from 0 to 1 over 280 ms. At 1, each target below reaches its fully sharp
            // value whatever the distance.
            val clear by clearState

            // 非活动衰减：远端每级 0.02，最低 0.8
            val baseScale = if (distance == 0) 1f else if (distance == 1) 0.95f else kotlin.math.max(0.8f, 0.88f - (distance - 2) * 0.02f)
            val baseAlpha = if (distance == 0) 1f else if (distance == 1) 0.72f else 0.4f
            // 模糊半径按距离分档，活动行不模糊
            val baseBlur =
                when {
                    distance == 0 -> 0f
                    distance == 1 -> 10f
                    distance == 2 -> 15f
                    distance == 3 -> 20f
                    distance == 4 -> 25f
                    else -> 40f
                }
            // Rows above the current one tilt +9 degrees and rows below tilt -9. `above` is false
            // for the current row, but distance 0 already gives 0 there.
            val baseTiltDeg = if (distance == 0) 0f else if (above) 9f else -9f

            // Targets blend linearly toward 1 as clear rises. For example, baseScale 0.9 with
            // clear 0.5 gives 0.95, and baseAlpha 0.4 with clear 0.5 gives 0.7.
            val scale =
                animateFloatAsState(
                    targetValue = baseScale + (1f - baseScale) * clear,
                    animationSpec = tween(260, easing = FastOutSlowInEasing),
                    label = "lyricScale$i",
                )
            val alpha =
                animateFloatAsState(
                    targetValue = baseAlpha + (1f - baseAlpha) * clear,
                    animationSpec = tween(260, easing = FastOutSlowInEasing),
                    label = "lyricAlpha$i",
                )
            // Blur and tilt are multiplied by (1 - clear), so at clear 1 both reach 0 for every
            // distance.
            val blurRadius =
                animateFloatAsState(
                    targetValue = baseBlur * (1f - clear),
                    animationSpec = tween(260, easing = FastOutSlowInEasing),
                    label = "lyricBlur$i",
                )
            val tiltDeg =
                animateFloatAsState(
                    targetValue = baseTiltDeg * (1f - clear),
                    animationSpec = tween(260, easing = FastOutSlowInEasing),
                    label = "lyricTilt$i",
                )

            // The keys are the State holders, not their current values, so the block is not
            // rebuilt on every animation frame. canBlur is not a key, so a change to it keeps the
            // earlier block until some other key changes.
            val graphicsLayerBlock =
                remember(
                    above,
                    densityV,
                    scale,
                    alpha,
                    tiltDeg,
                    blurRadius,
                ) {
                    LyricGraphicsLayer(
                        above = above,
                        densityV = densityV,
                        canBlur = canBlur,
                        sc = scale,
                        al = alpha,
                        tl = tiltDeg,
                        bl = blurRadius,
                    )
                }
            // holdIndex is passed as a mutable holder and is not a key, so the remembered object
            // keeps the same holder across recompositions.
            val onClickLambda =
                remember(onSeekTo, line) {
                    LyricLineSeek(
                        onSeekTo = onSeekTo,
                        line = line,
                        holdIndex = holdIndex,
                    )
                }

            // graphicsLayer comes before clip and clickable, so the transform also moves the
            // rounded click area. Padding comes last, so the clickable area includes the padding.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .graphicsLayer(graphicsLayerBlock)
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(onClick = onClickLambda)
                        .padding(horizontal = 8.dp, vertical = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Only the row equal to current gets the two-layer rendering. With a negative
                    // current, no row matches and every row takes the plain branch.
                    if (i == current.intValue) {
                        // 活动行：底层半透明整句（随 clear 变实）+ 上层按逐字/整行进度绘制
                        val activeBaseAlpha = 0.45f + 0.55f * clear
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            Text(
                                text = line.text,
                                modifier = Modifier.fillMaxWidth(),
                                color = pal.onSurface.copy(alpha = activeBaseAlpha),
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = MvText.lyricLine,
                            )
                            // 上层只在绘制阶段读取进度
                            val layerDrawBlock =
                                remember(line, clearState) {
                                    // Keyed on the line and the clear State holder. wordFrac and
                                    // lineFrac are passed as holders, so progress changes do not
                                    // rebuild this object.
                                    LyricClearBrush(
                                        line = line,
                                        wordFrac = wordFrac,
                                        lineFrac = lineFrac,
                                        clearT = clearState,
                                    )
                                }
                            // Uses the same text, width, alignment, maxLines and style as the base
                            // copy, so the overlay glyphs sit exactly on top of it.
                            Text(
                                text = line.text,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .graphicsLayer(LyricCompositing)
                                        .drawWithContent(layerDrawBlock),
                                color = pal.onSurface,
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = MvText.lyricLine,
                            )
                        }
                    } else {
                        Text(
                            text = line.text,
                            modifier = Modifier.fillMaxWidth(),
                            color = pal.onSurface,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = MvText.lyricLine,
                        )
                    }
                    // subMode 1 selects translit and 2 selects trans. Any other value yields null.
                    val subLine =
                        when (subMode) {
                            1 -> line.translit
                            2 -> line.trans
                            else -> null
                        }
                    // A null sub-line, whether from the mode or a missing field on the line, omits
                    // the second Text and its 6 dp top gap.
                    if (subLine != null) {
                        Text(
                            text = subLine,
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            color = pal.secondary,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            // 副行：secondary 色 + item 字体
                            style = MvText.item,
                        )
                    }
                }
            }
        }
}
