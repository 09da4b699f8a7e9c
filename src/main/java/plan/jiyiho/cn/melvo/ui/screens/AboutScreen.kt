/*
 * Builds the about screen: a back bar, a pressable logo stack, brand text, a settings card and an
 * animated handwritten signature, plus a licence dialog. AboutScreen picks a two-column or
 * single-column layout and places the same pieces in either one. The signature's onFinish raises a
 * shared flag that fades in the name line beneath it. The card and the trailing text read update
 * and download state from UpdateCheck and UpdateApk while composing, so the row label follows
 * whatever phase those objects expose. MvSignature first bakes the glyphs into a bitmap, then a
 * frame loop reveals it column by column while a nib tracks the ink.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import plan.jiyiho.cn.melvo.R
import plan.jiyiho.cn.melvo.data.UpdateApk
import plan.jiyiho.cn.melvo.data.UpdateCheck
import plan.jiyiho.cn.melvo.ui.adaptive.rememberMvWindow
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.components.LocalRowBleed
import plan.jiyiho.cn.melvo.ui.components.MvDialog
import plan.jiyiho.cn.melvo.ui.components.MvDialogBody
import plan.jiyiho.cn.melvo.ui.components.MvDialogButtons
import plan.jiyiho.cn.melvo.ui.components.MvDialogTitle
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.components.joinQqGroup
import plan.jiyiho.cn.melvo.ui.components.openAgreementPage
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText

/**
 * The parent owns showOpenSource and signatureDone. Neither flag is ever reset here, so once the
 * signature first completes, the name stays visible through later replays.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    titleInBar: Boolean = false,
    @Suppress("UNUSED_PARAMETER") onExtra: () -> Unit = {}
) {
    val p = LocalMelvoPalette.current
    // 读版本号失败时退到默认值。
    val context = LocalContext.current
    // getPackageInfo can throw, and versionName can be null; both cases end up as the fallback
    // string.
    val version = remember { runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "1.0.0" }
    // 「开源许可」说明弹窗是否显示。
    val showOpenSource = remember { mutableStateOf(false) }
    // 签名写完后才淡入落款。
    val signatureDone = remember { mutableStateOf(false) }
    // Fades from 0 to 1 over 400 ms once signatureDone turns true; it is applied through
    // graphicsLayer alpha, so the text keeps its layout space while hidden.
    val nameAlpha by animateFloatAsState(
        targetValue = if (signatureDone.value) 1f else 0f,
        animationSpec = tween(durationMillis = 400),
        label = "sigName",
    )
    rememberCoroutineScope()
    val updPhase = UpdateCheck.phase
    val dlState = UpdateApk.state
    // 「已是最新版本」显示 2 秒后收起。
    LaunchedEffect(updPhase) {
        // The effect is keyed on the phase, so if the phase changes within the 2 s, this coroutine
        // is cancelled and consumeLatest is not called for that run.
        if (updPhase == UpdateCheck.Phase.LATEST) {
            delay(2000)
            UpdateCheck.consumeLatest()
        }
    }

    // windowInsetsPadding keeps the back bar below the status bar; the branch below takes the
    // remaining height through weight(1f).
    Column(
        Modifier
            .fillMaxSize()
            .background(p.background)
            .windowInsetsPadding(WindowInsets.statusBars),
        Arrangement.Top, Alignment.Start
    ) {
        // 顶栏：回退键，titleInBar 时带标题。
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, p.onSurface, onBack)
            if (titleInBar) {
                Text(
                    "关于 MELVO",
                    color = p.onSurface, style = MvText.title,
                    modifier = Modifier.align(Alignment.CenterVertically)
                )
            }
        }
        // The two-column form is used only on a pad shell without an in-bar title; with titleInBar
        // the single centred column is used even on a pad.
        if (rememberMvWindow().padShell && !titleInBar) {
            // PAD 两栏：左品牌信息 / 右设置卡
            Row(
                Modifier.weight(1f).fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // 左栏：Logo + MELVO + 口号 + 签名
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    Arrangement.Top, Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(14.dp))
                    // Each column scrolls independently, so a long settings card does not move the
                    // brand column.
                    MvLogoStack()
                    Text("MELVO", color = p.onSurface, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("Your Music. Your Space.", color = p.secondary, fontSize = 13.sp)
                    Spacer(Modifier.height(48.dp))
                    Text("感谢你把播放交给予声", color = p.secondary, fontSize = 13.sp)
                    Spacer(Modifier.height(6.dp))
                    // Only one branch is composed at a time, so there is only ever one signature
                    // instance driving the shared flag.
                    MvSignature(ink = p.onSurface, onFinish = { signatureDone.value = true })
                    // alpha from nameAlpha is applied in the graphics layer before padding, so the
                    // 2 dp top padding is present even while the name is invisible.
                    Text("AsterWren", color = p.secondary, fontSize = 11.sp, letterSpacing = 3.sp,
                        modifier = Modifier.graphicsLayer { alpha = nameAlpha }.padding(top = 2.dp))
                    Spacer(Modifier.height(40.dp))
                }
                Spacer(Modifier.width(24.dp))
                // 右栏：设置卡
                Column(
                    Modifier.weight(1.15f).verticalScroll(rememberScrollState()),
                    Arrangement.Top, Alignment.Start
                ) {
                    Spacer(Modifier.height(16.dp))
                    // The lambda only raises the dialog flag; the dialog itself lives at the end
                    // of AboutScreen, outside both layouts.
                    AboutSettingsCard(version) { showOpenSource.value = true }
                    Spacer(Modifier.height(40.dp))
                }
            }
        } else {
            // 整列居中滚动：品牌区 + 设置卡 + 签名
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(8.dp))
                MvLogoStack()
                Text("MELVO", color = p.onSurface, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
                Spacer(Modifier.height(6.dp))
                Text("Your Music. Your Space.", color = p.secondary, fontSize = 13.sp)

                Spacer(Modifier.height(26.dp))
                // 设置分组卡片：版本更新 / 加入官方 QQ 群 / 隐私政策 / 开源许可
                AboutSettingsCard(version) { showOpenSource.value = true }

                Spacer(Modifier.height(34.dp))
                Text("感谢你把播放交给予声", color = p.secondary, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                MvSignature(ink = p.onSurface, onFinish = { signatureDone.value = true })
                Text("AsterWren", color = p.secondary, fontSize = 11.sp, letterSpacing = 3.sp,
                    modifier = Modifier.graphicsLayer { alpha = nameAlpha }.padding(top = 2.dp))

                Spacer(Modifier.height(40.dp))
            }
        }
    }

    // 开源许可说明
    MvDialog({ showOpenSource.value = false }, showOpenSource.value) {
        // The dismiss lambda and the close button both clear showOpenSource, the same flag that is
        // passed in as the visibility argument.
        MvDialogTitle("开源许可")
        MvDialogBody("本项目基于 Kotlin 与 Jetpack Compose 开源库构建。")
        Spacer(Modifier.height(10.dp))
        MvDialogBody("签名字形 Great Vibes，Copyright (c) 2010, The Great Vibes Pro Project Authors，基于 SIL Open Font License 1.1 授权，随应用打包使用。")
        MvDialogButtons("关闭", null, onConfirm = { showOpenSource.value = false })
    }
}

/** 设置分组卡片（版本更新 / 加入官方 QQ 群 / 隐私政策 / 开源许可），两种布局共用。 */
@Composable
private fun AboutSettingsCard(version: String, onOpenSourceLicenses: () -> Unit) {
    // scope outlives each click, so a check launched here keeps running after recomposition and is
    // cancelled only when this card leaves composition.
    val p = LocalMelvoPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val updPhase = UpdateCheck.phase
    val dlState = UpdateApk.state
    val cardShape = RoundedCornerShape(Dim.cardRadius)
    // LocalRowBleed is set to Dim.gap for everything in the card, so the SettingRows and Hairline
    // read one shared horizontal inset.
    CompositionLocalProvider(LocalRowBleed provides Dim.gap) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(p.surface)
            .border(1.dp, p.divider, cardShape),
        Arrangement.Top, Alignment.Start
    ) {
        // The trailing text is a small state machine over updPhase; any phase not listed,
        // including idle, falls through to showing the installed version.
        SettingRow(
            label = "版本更新", icon = MvIcons.Outlined.history,
            trailing = {
                // 下载中优先显示进度；新版本用 accent，失败用警示色。
                val m = UpdateCheck.manifest
                val errColor = Color(if (p.isDark) 0xFFCE8B4F else 0xFFB3541E)
                val (txt, txtColor) = when (updPhase) {
                    // Checking and latest use the muted colour; failure gets a fixed warning
                    // colour that switches on p.isDark.
                    UpdateCheck.Phase.CHECKING -> "检查中…" to p.secondary
                    UpdateCheck.Phase.LATEST    -> "已是最新版本" to p.secondary
                    UpdateCheck.Phase.FAILED    -> "检查失败，请稍后重试" to errColor
                    UpdateCheck.Phase.AVAILABLE -> {
                        // Progress is shown only while a download is running for the same version
                        // the manifest offers; otherwise the row just announces that version.
                        if (dlState.phase == UpdateApk.Phase.DOWNLOADING && m != null && dlState.version == m.version) {
                            // A negative progress value produces the percentage-free downloading
                            // text; for example, -1 shows that text and 42 shows 42%.
                            val pr = dlState.progress
                            (if (pr >= 0) "下载中 $pr%" else "正在下载…") to p.accent
                        } else ("新版本 v${m?.version ?: ""}") to p.accent
                    }
                    else -> ("v$version") to p.secondary
                }
                Text(txt, color = txtColor, style = MvText.meta, modifier = Modifier.padding(end = 6.dp))
            },
            onClick = {
                scope.launch { checkForUpdatesManually(context) }
            }
        )
        // SettingRow draws no separators, so the card inserts one Hairline between every pair of
        // rows and none after the last.
        Hairline()
        SettingRow(
            label = "加入官方 QQ 群", icon = MvIcons.Outlined.groups,
            trailing = { Chevron() }, onClick = { joinQqGroup(context) }
        )
        Hairline()
        SettingRow(
            label = "隐私政策", icon = MvIcons.Outlined.shield,
            trailing = { Chevron() },
            onClick = { openAgreementPage(context, "privacy") }
        )
        Hairline()
        SettingRow(
            label = "开源许可", icon = MvIcons.Outlined.tune,
            trailing = { Chevron() }, onClick = onOpenSourceLicenses
        )
    }
    }
}

// 卡内分隔线（SettingRow 内部无分隔线，由容器提供）
@Composable
private fun Hairline() {
    // The horizontal padding equals the row bleed provided by the card, so the line is inset by
    // the same amount as the rows.
    val p = LocalMelvoPalette.current
    val rb = LocalRowBleed.current
    Box(Modifier.fillMaxWidth().padding(horizontal = rb).height(1.dp).background(p.divider))
}

/**
 * A small secondary-tinted trailing arrow with no content description, used on the rows that open
 * another page.
 */
@Composable
internal fun Chevron() {
    val p = LocalMelvoPalette.current
    Icon(MvIcons.Outlined.chevronRight, null, Modifier.size(Dim.iconSm), tint = p.secondary)
}

// -----------------------------------------------------------------------
// Logo 卡片堆叠：按住时整体倾斜，前后两张卡片错开；松开后归位。
// -----------------------------------------------------------------------
@Composable
private fun MvLogoStack() {
    // 背面卡片的手写字体；加载失败时退 Cursive。
    val context = LocalContext.current
    // Keyed on context. If the font resource cannot be loaded, runCatching yields null and the
    // stack falls back to FontFamily.Cursive.
    val script = remember(context) {
        runCatching { ResourcesCompat.getFont(context, R.font.greatvibes) }.getOrNull()?.let { FontFamily(it) } ?: FontFamily.Cursive
    }

    // Written only by the pointerInput press handler below, and read as the key of the animation
    // effect.
    val isPressed = remember { mutableStateOf(false) }

    // 三条独立进度：整体倾斜 / 前卡 / 后卡
    val stackP = remember { Animatable(0f) }
    val frontP = remember { Animatable(0f) }
    val backP = remember { Animatable(0f) }

    val haptic = LocalHapticFeedback.current
    // Each change of isPressed cancels the previous effect together with its child launches, so
    // every animateTo starts from wherever the Animatable currently stands.
    LaunchedEffect(isPressed.value) {
        if (isPressed.value) {
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            // On press, the three progresses rise on staggered tweens of 260, 420 and 680 ms, so
            // the tilt leads and the back card arrives last.
            launch { stackP.animateTo(1f, tween(260, easing = FastOutSlowInEasing)) }
            launch { frontP.animateTo(1f, tween(420, easing = FastOutSlowInEasing)) }
            launch { backP.animateTo(1f, tween(680, easing = FastOutSlowInEasing)) }
        } else {
            // On release, springs with falling stiffness (18, 12, 8) return the values to 0, so
            // the back card settles last. Haptic feedback fires only on press.
            launch { stackP.animateTo(0f, spring(dampingRatio = 0.98f, stiffness = 18f)) }
            launch { frontP.animateTo(0f, spring(dampingRatio = 0.95f, stiffness = 12f)) }
            launch { backP.animateTo(0f, spring(dampingRatio = 0.92f, stiffness = 8f)) }
        }
    }

    val stackV = stackP.value
    val frontV = frontP.value
    val backV = backP.value
    // 倾角的正切，用来按倾斜量补偿卡片的竖向位移
    val tiltRad = 58f * stackV * 0.017453292f
    // sin over cos gives the tangent of the same angle that rotationX applies. It is forced to 0
    // below stackV 0.005 so a resting stack has no residual shift. At stackV 1 the angle is 58°,
    // so tilt ≈ 1.60.
    val tilt = if (stackV < 0.005f) 0f else sin(tiltRad) / cos(tiltRad)
    // lerpF maps progress onto a fixed range; for example, frontV 0.5 gives a front lift of 9.5 +
    // 47.5·0.5 = 33.25.
    val frontLift = lerpF(9.5f, 57f, frontV)
    val backLift = lerpF(-3.2f, -60f, backV)
    val frontScale = lerpF(1.0135f, 1.087f, frontV)
    val backScale = lerpF(0.996f, 0.922f, backV)

    // The 120 dp outer box is the touch target and leaves room for the cards to move outside the
    // 76 dp stack.
    Box(
        modifier = Modifier
            .size(120.dp)
            .pointerInput(Unit) {
                // onPress sets the flag, tryAwaitRelease suspends until the finger lifts or the
                // gesture is cancelled, then the flag is cleared in either case.
                detectTapGestures(onPress = {
                    isPressed.value = true
                    tryAwaitRelease()
                    isPressed.value = false
                })
            },
        contentAlignment = Alignment.Center
    ) {
        // All three cards sit inside this layer, so the tilt, the -42° spin and the 1.0→1.06 scale
        // apply to the stack as a whole.
        Box(
            Modifier
                .size(76.dp)
                .graphicsLayer {
                    rotationX = 58f * stackV
                    rotationZ = -42f * stackV
                    scaleX = stackV * 0.06f + 1f
                    scaleY = scaleX
                    // A large camera distance softens the perspective of the X rotation, so the
                    // tilted cards do not flare toward the viewer.
                    cameraDistance = 712.dp.toPx()
                }
        ) {
            // 后卡
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // The back card is invisible at rest because its alpha equals backV, and
                        // it appears only as the press progress rises.
                        alpha = backV
                        scaleX = backScale
                        scaleY = backScale
                        // The lift is scaled by tilt and scale, so the card separates along the
                        // tilted plane. At full press: -60 · 1.60 · 0.922 ≈ -88.5 dp.
                        translationY = (backLift * tilt * backScale).dp.toPx()
                        shadowElevation = 1.5.dp.toPx()
                        ambientShadowColor = Color(0x2E000000)
                        spotShadowColor = Color(0x2E000000)
                    }
                    .clip(RoundedCornerShape(21.dp))
                    .background(Color(0xFF17402F)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "NorthStudio", color = Color(0xFFDFE8DD), fontSize = 13.5.sp, maxLines = 1,
                    fontFamily = script
                )
            }

            // 中卡
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // The middle card has no movement of its own; it stays put as the
                        // reference between the other two cards.
                        shadowElevation = 3.dp.toPx()
                        ambientShadowColor = Color(0x47000000)
                        spotShadowColor = Color(0x47000000)
                    }
                    .clip(RoundedCornerShape(21.dp))
                    .background(Color(0xFF101012)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "MELVO", color = Color(0xFFF4F5F3), fontSize = 12.sp, maxLines = 1,
                    letterSpacing = 2.sp, fontWeight = FontWeight.Bold
                )
            }

            // 前卡：InkMark
            InkMark(
                76.dp,
                modifier = Modifier
                    .graphicsLayer {
                        scaleX = frontScale
                        scaleY = frontScale
                        // At rest the front mark is already offset 3.2 dp right and 9.5·0 dp
                        // lifted, since tilt is 0. Pressing slides it to -11 dp and down by 16 dp
                        // plus its tilted lift.
                        translationX = lerpF(3.2f, -11f, frontV).dp.toPx()
                        translationY = (lerpF(0f, 16f, frontV) + frontLift * tilt * frontScale).dp.toPx()
                        shadowElevation = 8.dp.toPx()
                        ambientShadowColor = Color(0x47000000)
                        spotShadowColor = Color(0x47000000)
                    }
            )
        }
    }
}

// -----------------------------------------------------------------------
// 手写签名：字形先烧进离屏位图，逐帧按进度裁露左侧，笔尖沿墨迹跟随；
// 三段书写之间有停顿，写完后画出下方的花体尾笔。点一下可重写。
// -----------------------------------------------------------------------
private const val SIG_UNIT = 3f
/**
 * The spans are computed as segment width · 300 · 7.2, so a full pass of writing takes 2160 ms;
 * the constant alone sets the writing speed.
 */
private const val SIG_MS_PER_UNIT = 7.2f
private const val SIG_FLOURISH_MS = 350
private const val SIG_TEXT = "AsterWren"
// 三段书写区间（横向进度）
private val SIG_SEGS = arrayOf(
    0f to 0.522f,
    0.522f to 0.651f,
    0.651f to 1f,
)
// 段间停顿（ms）
private val SIG_GAPS = intArrayOf(100, 100)
/**
 * Pairs the baked image with a per-column list of the inked y positions, so the nib search never
 * has to read pixels again.
 */
private class SigBake(val image: ImageBitmap, val cols: Array<IntArray>)

// 离屏位图尺寸；cols 为每列有墨像素的 y（隔行采样）
private const val SIG_BAKE_W = 900
/**
 * 900×312 has the same aspect as the 300×104 dp signature box, so the scaled image is not
 * distorted.
 */
private const val SIG_BAKE_H = 312

/**
 * Draws the text once into an ARGB bitmap, then scans it into per-column ink lists. It runs on the
 * composing thread each time ink changes.
 */
private fun bakeSignature(ctx: Context, ink: Color): SigBake {
    // A thrown exception or a null font both fall through to the platform serif face.
    val tf = try { ResourcesCompat.getFont(ctx, R.font.greatvibes) } catch (_: Exception) { null }
        ?: Typeface.create(Typeface.SERIF, Typeface.NORMAL)
    val bmp = Bitmap.createBitmap(SIG_BAKE_W, SIG_BAKE_H, Bitmap.Config.ARGB_8888)
    val cv = android.graphics.Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink.toArgb(); typeface = tf; textSize = 192f; textAlign = Paint.Align.CENTER
    }
    // 字形竖向中心落在位图高度的 52% 处
    val fm = paint.fontMetrics
    // The text is centred at x = 450. Subtracting half of ascent plus descent (ascent being
    // negative) puts the glyph's vertical centre at 52% of the height.
    cv.drawText(SIG_TEXT, SIG_BAKE_W / 2f, SIG_BAKE_H * 0.52f - (fm.ascent + fm.descent) / 2f, paint)
    // The pixels are read once into an array indexed y·W + x for the scan below.
    val px = IntArray(SIG_BAKE_W * SIG_BAKE_H); bmp.getPixels(px, 0, SIG_BAKE_W, 0, 0, SIG_BAKE_W, SIG_BAKE_H)
    val cols = Array(SIG_BAKE_W) { x ->
        val ys = ArrayList<Short>(8)
        // Only every second row is sampled, giving at most 156 entries per column. A pixel counts
        // as ink when its alpha byte exceeds 90.
        for (y in 0 until SIG_BAKE_H step 2) if (((px[y * SIG_BAKE_W + x] ushr 24) and 0xff) > 90) ys.add(y.toShort())
        IntArray(ys.size) { ys[it].toInt() }
    }
    return SigBake(bmp.asImageBitmap(), cols)
}

/** 在 xBase 左右 12 列内找最接近 nearY 的有墨像素 y；找不到返回 null。 */
private fun nibYAt(cols: Array<IntArray>, xBase: Float, nearY: Float): Float? {
    // best starts at -1 as an "unset" marker; ink y values are never negative, so the marker
    // cannot collide with a real hit.
    val x0 = xBase.toInt(); var best = -1f
    // Columns outside 0..899 are skipped. On equal distance, the first hit in scan order (leftmost
    // column, then lowest y) is kept.
    for (dx in -12..12) { val x = x0 + dx; if (x in cols.indices) for (y in cols[x]) { val v = y.toFloat(); if (best < 0f || Math.abs(v - nearY) < Math.abs(best - nearY)) best = v } }
    return if (best < 0f) null else best
}

/** 二次缓入缓出。 */
private fun sigEaseInOut(t: Float): Float = if (t < 0.5f) 2f * t * t else 1f - (-2f * t + 2f) * (-2f * t + 2f) / 2f
/**
 * Unclamped linear blend: t = 0 gives a, t = 1 gives b.
 */
private fun lerpF(a: Float, b: Float, t: Float) = a + (b - a) * t

/**
 * Reveal, nib and flourish state all live here. A tap anywhere on the box bumps replay, which
 * restarts the frame loop from zero.
 */
@Composable
private fun MvSignature(ink: Color, onFinish: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val p = LocalMelvoPalette.current
    // The bake is keyed on ink only, so a palette change rebakes it, while a new context alone
    // does not.
    val bake = remember(ink) { bakeSignature(ctx, ink) }
    var replay by remember { mutableIntStateOf(0) }
    var signatureDone by remember { mutableStateOf(false) }
    var edgeFrac by remember { mutableFloatStateOf(0f) }      // 裁露进度 ∈ [0,1]
    var nibY by remember { mutableFloatStateOf(-1f) }         // 笔尖 y（位图坐标；<0 = 不画）
    var flourishFrac by remember { mutableFloatStateOf(0f) }  // 花体尾笔进度 ∈ [0,1]
    var replayAlpha by remember { mutableFloatStateOf(0f) }   // 重播按钮透明度

    // 每段时长 = 区间宽度 × 统一书写速度
    val spans = remember { SIG_SEGS.map { (a, b) -> (b - a) * 300f * SIG_MS_PER_UNIT } }
    // Total writing time = 1127.52 + 278.64 + 753.84 ms of strokes plus 100 + 100 ms of pauses =
    // 2360 ms.
    val writeTotal = remember(spans) { spans.sum() + SIG_GAPS.sum() }

    // Restarting on replay cancels any running loop, and the resets below clear every visible part
    // before the first frame.
    LaunchedEffect(replay) {
        signatureDone = false
        edgeFrac = 0f; nibY = -1f; flourishFrac = 0f; replayAlpha = 0f
        var start = -1L
        // The nib starts at the same 52% height where the glyphs are centred.
        var nibSmooth = SIG_BAKE_H * 0.52f
        while (isActive) {
            // withFrameMillis suspends until the next frame, so the loop runs at most once per
            // frame and stops with the effect.
            val now = withFrameMillis { it }
            if (start < 0L) start = now
            val dt = now - start
            var writing = false
            var byStart = 0f
            var frac = 0f
            // The loop walks the segments, keeping frac from the last one that has begun. For dt =
            // 1200: the first segment is complete (k = 1, frac 0.522), byStart becomes 1227.52,
            // and the second segment is still waiting.
            for (i in spans.indices) {
                val into = dt - byStart
                // A negative value here means the gap before this segment has not elapsed, so frac
                // holds the previous segment's end and writing stays false, which hides the nib.
                if (into < 0f) break                             // 仍在段间停顿
                val k = min(1f, into / spans[i])
                frac = SIG_SEGS[i].first + (SIG_SEGS[i].second - SIG_SEGS[i].first) * sigEaseInOut(k)
                // writing follows only the latest segment that has started, so the nib shows while
                // that segment is in progress.
                writing = k < 1f
                // The gap index is valid only for i of 0 and 1, so the last segment adds no
                // trailing pause.
                byStart += spans[i] + (if (i < 2) SIG_GAPS[i].toFloat() else 0f)
            }
            val t = dt.toFloat()
            // Past 2360 ms everything is forced to complete, covering any rounding in the eased
            // segments.
            if (t >= writeTotal) {
                frac = 1f
                writing = false
            }
            edgeFrac = frac
            // The nib is drawn only after a little ink has been revealed, and never during pauses.
            if (writing && 300f * frac > 2f) {
                // 笔尖平滑贴向当前列的墨迹
                val target = nibYAt(bake.cols, frac * SIG_BAKE_W, nibSmooth)
                // The nib moves 60% of the way toward the nearest ink each frame, and holds its
                // place where the current columns have no ink.
                if (target != null) nibSmooth += (target - nibSmooth) * 0.6f
                nibY = nibSmooth
            } else {
                nibY = -1f
            }
            if (t >= writeTotal) {
                // The flourish fills over 350 ms after writing; the loop therefore ends about 2710
                // ms after its first frame.
                val fp = ((t - writeTotal) / SIG_FLOURISH_MS).coerceIn(0f, 1f)
                flourishFrac = fp
                if (fp >= 1f) {
                    signatureDone = true
                    replayAlpha = 1f
                    // onFinish runs once per completed pass, including every replay, after the
                    // button has been enabled.
                    onFinish()
                    return@LaunchedEffect
                }
            }
        }
    }

    // A dedicated interaction source with no indication keeps the tap-to-replay surface free of a
    // ripple.
    val tap = remember { MutableInteractionSource() }
    Box(
        modifier.width(300.dp).height(104.dp)
            .clickable(interactionSource = tap, indication = null) { replay++ }
    ) {
        Canvas(
            Modifier.fillMaxSize().graphicsLayer {
                rotationZ = -2f
            }
        ) {
            // The image is stretched to the canvas size, so the reveal edge in pixels is just frac
            // times the canvas width.
            val edgeX = edgeFrac * size.width
            clipRect(0f, 0f, edgeX, size.height) {
                // The clip hides everything right of the edge; the bitmap is scaled to fill the
                // canvas, not redrawn per frame.
                drawImage(bake.image, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
            }
            val ny = nibY
            if (ny >= 0f) {
                // x is the reveal edge itself; y converts bitmap rows to canvas pixels through the
                // height ratio.
                val center = Offset(edgeX, ny * size.height / SIG_BAKE_H)
                // 笔尖：淡晕 + 实心点
                drawCircle(color = ink.copy(alpha = 0.10f), radius = 6.dp.toPx(), center = center)
                drawCircle(color = ink, radius = 4.dp.toPx(), center = center)
            }
        }
        // 花体尾笔：按 flourishFrac 用虚线效果逐步画出
        Canvas(Modifier.align(Alignment.BottomCenter).width(230.dp).height(16.dp)) {
            val ff = flourishFrac
            if (ff > 0f) {
                // The path is written in 230-unit coordinates; u scales it to the actual canvas
                // width, vertical included.
                val u = size.width / 230f
                val path = Path().apply {
                    moveTo(4f * u, 10f * u)
                    cubicTo(60f * u, 16f * u, 170f * u, 16f * u, 226f * u, 6f * u)
                    // The second curve runs back just above the first, so the tail reads as one
                    // looped stroke.
                    cubicTo(170f * u, 13f * u, 60f * u, 13f * u, 14f * u, 8f * u)
                }
                // The path's total length sets the dash sizes below.
                val pm = PathMeasure().apply { setPath(path, false) }
                val len = pm.length
                // A dash of ff·len followed by a gap of len shows only the first ff of the path;
                // at ff of 1 or more the effect is dropped and the full stroke is drawn.
                drawPath(path, ink, style = Stroke(
                    width = 2.2.dp.toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = if (ff >= 1f) null
                    else PathEffect.dashPathEffect(floatArrayOf(ff * len, len), 0f)
                ))
            }
        }
        // 重播按钮：写完后出现
        Box(
            Modifier.align(Alignment.BottomEnd).size(26.dp)
                .graphicsLayer { alpha = replayAlpha }
                .clip(CircleShape).background(p.surface)
                .border(1.dp, p.divider, CircleShape)
                .clickable(enabled = signatureDone) { replay++ },
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Outlined.Refresh, "重播签名", Modifier.size(13.dp), tint = p.secondary) }
    }
}
