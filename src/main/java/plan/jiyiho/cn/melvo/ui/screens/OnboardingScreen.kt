/*
 * Builds a five-page swipeable onboarding flow in Jetpack Compose: brand, local-only benefits, a
 * lyric preview with permission and mode rows, folder selection, and a ready page.
 * OnboardingScreen keeps all five pages composed side by side and moves them with one shared
 * Animatable offset plus the live drag distance. Swipes, indicator dots and the bottom button all
 * change pages through `go`, which applies the permission and folder gates. For adjacent moves,
 * startFlight stores the source and target anchor ids in shared MutableState and animates a
 * progress value. The screen then draws an overlay that interpolates between the bounds each page
 * reports through anchorModifier, while both real anchors stay hidden. Folder choices pass through
 * applyDirs into MelvoStore, and the last page hands the button's window bounds to onEnter.
 */
package plan.jiyiho.cn.melvo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.MelvoStore
import android.net.Uri
import android.os.Environment
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import plan.jiyiho.cn.melvo.ui.components.InkMark
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.min
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.width
import androidx.compose.animation.core.LinearEasing
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Check
import plan.jiyiho.cn.melvo.ui.components.SettingRow
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalConfiguration
import plan.jiyiho.cn.melvo.ui.components.CoverWall
import plan.jiyiho.cn.melvo.ui.components.WallTile
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import plan.jiyiho.cn.melvo.data.MusicLibrary
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.components.openAgreementPage


/**
 * Small accessors over Compose state holders. Reading `.value` here inside composition or inside a
 * snapshot-observing lambda subscribes the caller to changes, just as reading the state directly
 * would.
 */
private fun currentStep(state: MutableIntState): Int = state.intValue

private fun currentOffset(state: MutableFloatState): Float = state.floatValue


private fun isIntroSeen(state: MutableState<Boolean>): Boolean = state.value

/**
 * The setters write through `.value`, so every composable that read the state is scheduled to
 * recompose.
 */
private fun setIntroSeen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun isAllFolders(state: MutableState<Boolean>): Boolean = state.value

private fun setAllFolders(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun scanDirsState(state: MutableState<Set<String>>): Set<String> = state.value


private fun isLandingDone(state: MutableState<Boolean>): Boolean = state.value

private fun setLandingDone(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun itemsList(state: MutableState<List<Pair<String, Int>>>): List<Pair<String, Int>> =
    state.value


private fun anchorRect(state: MutableState<Rect?>): Rect? = state.value

/**
 * Keeps the two in-memory states and the persisted store in step. When `all` is true the store
 * receives an empty set, while the in-memory dirs state still holds `dirs`. OnboardingScreen reads
 * an empty stored set back as "all folders" when it initialises its own flag.
 */
private fun applyDirs(
    allFolders: MutableState<Boolean>,
    scanDirsState: MutableState<Set<String>>,
    all: Boolean,
    dirs: Set<String>,
) {
    allFolders.value = all
    scanDirsState.value = dirs
    // Worked example: with all = true and dirs = {"/a"}, scanDirsState keeps {"/a"} but the store
    // gets emptySet(). With all = false, the store gets {"/a"}.
    MelvoStore.setScanDirs(if (all) emptySet() else dirs)
}
/**
 * Readers for the flight endpoints. When either one is null, OnboardingScreen draws no flight
 * overlay.
 */
private fun flyFrom(state: MutableState<Int?>): Int? = state.value

private fun flyTo(state: MutableState<Int?>): Int? = state.value


/**
 * The slot flag only ever goes from false to true in this file. Once it is set, anchor 1 is no
 * longer hidden by OnboardingScreenAnchorHiddenAt.
 */
private fun isSlotLanded(state: MutableState<Boolean>): Boolean = state.value

private fun setSlotLanded(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


private fun anchorHidden(state: MutableState<Int?>): Int? = state.value

private fun landHidden(state: MutableState<Int?>): Int? = state.value


private fun isP1Drawn(state: MutableState<Boolean>): Boolean = state.value

private fun setP1Drawn(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}


/** Start a flight from marker `idS` to `idT`; both ends stay hidden until it lands. */
private fun startFlight(
    ctx: AnchorCtx, shiftPx: Float,
    offset: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    flyFrom: MutableState<Int?>, flyTo: MutableState<Int?>,
    anchorHidden: MutableState<Int?>, landHidden: MutableState<Int?>,
    landFrac: Animatable<Float, AnimationVector1D>,
    slotLanded: MutableState<Boolean>, p1Drawn: MutableState<Boolean>,
    idS: Int, idT: Int,
) {
    // Both anchors must already have reported bounds. If either is null, nothing is hidden and no
    // flight runs, although `go` still changes the step afterwards.
    val s = ctx.local(idS); val t = ctx.local(idT)
    if (s == null || t == null) return
    val dx = idS * shiftPx + offset.value
    val launch = Rect(s.left + dx, s.top, s.right + dx, s.bottom)
    val land = Rect(t.left, t.top, t.right, t.bottom)
    // Setting flyFrom and flyTo makes OnboardingScreen draw the overlay straight away.
    // anchorHidden and landHidden feed OnboardingScreenAnchorHiddenAt, so both real anchors render
    // at alpha 0 for the whole flight.
    flyFrom.value = idS; flyTo.value = idT; anchorHidden.value = idS; landHidden.value = idT   // hide both ends during flight
    scope.launch {
        // Snapping to 0 restarts the progress from the source end. A new snapTo or animateTo on
        // the same Animatable cancels an earlier flight still in its animateTo, so that earlier
        // coroutine ends there and never reaches its cleanup.
        landFrac.snapTo(0f)
        // 380 ms with EaseOut matches the page slide started in `go`, so the overlay and the pages
        // settle together.
        landFrac.animateTo(1f, tween(380, easing = EaseOut))
        // The overlay stays at full progress during this delay: 20 ms when landing on step 1, 240
        // ms for any other target, before the real anchors are shown again.
        delay(if (idT == 1) 20L else 240L)
        // A newer flight started meanwhile owns the markers, so they are left to it.
        if (flyFrom.value == idS && flyTo.value == idT) { flyFrom.value = null; flyTo.value = null; anchorHidden.value = null; landHidden.value = null }
        // Landing on step 1 sets the slot flag for good. Landing on step 0 marks the brand ink as
        // drawn, which makes BrandPage snap its mark to full.
        if (idT == 1) slotLanded.value = true
        if (idT == 0) p1Drawn.value = true
    }
}

/** Move to step `target` (clamped to 0..4): adjacent steps fly, others jump. */
private fun go(
    pickedCount: Int,
    scope: CoroutineScope,
    currentStep: MutableIntState,
    permGranted: MutableState<Boolean>,
    ctx: AnchorCtx, shiftPx: Float,
    offset: Animatable<Float, AnimationVector1D>,
    flyFrom: MutableState<Int?>, flyTo: MutableState<Int?>,
    anchorHidden: MutableState<Int?>, landHidden: MutableState<Int?>,
    landFrac: Animatable<Float, AnimationVector1D>,
    slotLanded: MutableState<Boolean>, p1Drawn: MutableState<Boolean>,
    target: Int,
) {
    // Out-of-range requests are clamped first: 7 becomes 4 and -1 becomes 0.
    val t = target.coerceIn(0, 4)
    // Step 2 can't move past itself until the permission is granted.
    if (currentStep.intValue == 2 && !permGranted.value && t > 2) return
    // With pickedCount 0, step 3 is the furthest forward move.
    if (currentStep.intValue == 3 && pickedCount == 0 && t > 3) return
    // Returns before touching any state, so a request for the current step neither flies nor
    // restarts the slide.
    if (t == currentStep.intValue) return
    // startFlight reads currentStep before it is updated on the next line, so the old step is the
    // source. For example, 2 → 3 flies from the cover anchor to the folder anchor.
    if (abs(t - currentStep.intValue) == 1) startFlight(ctx, shiftPx, offset, scope, flyFrom, flyTo, anchorHidden, landHidden, landFrac, slotLanded, p1Drawn, currentStep.intValue, t)
    else { anchorHidden.value = null; landHidden.value = null; flyFrom.value = null; flyTo.value = null; if (t == 1) slotLanded.value = true; if (t == 0) p1Drawn.value = true } // jump: no fly
    // The step is written after the flight is set up and before the slide starts. Pages that read
    // it recompose with the new active page.
    currentStep.intValue = t
    // The resting offset is -t·shiftPx. With t = 3 and shiftPx = 1080, offset ends at -3240, and
    // OnboardingScreen's translation i·shiftPx + offset then places page 3 at x = 0.
    scope.launch { offset.animateTo(-t * shiftPx, tween(380, easing = EaseOut)) }
}

private fun advancedValue(state: MutableState<Boolean>): Boolean = state.value
private fun extraDirsValue(state: MutableState<Set<String>>): Set<String> = state.value
private fun setPendingPicker(state: MutableState<Boolean>, z: Boolean) { state.value = z }

// Adds the directory to the selection, or removes it if it is already selected.
private fun toggleDir(
    p: String,
    advanced: MutableState<Boolean>,
    extraDirs: MutableState<Set<String>>,
) {
    // Passes the current all-folders flag through unchanged, so toggling a folder never flips it.
    // Worked example: with {"/a"}, toggling "/a" gives {} and toggling "/b" gives {"/a", "/b"}.
    applyDirs(
        advanced,
        extraDirs,
        advancedValue(advanced),
        if (p in extraDirsValue(extraDirs)) extraDirsValue(extraDirs) - p
        else extraDirsValue(extraDirs) + p,
    )
}

/**
 * Clears the pending flag before launching the document-tree picker with no initial location. The
 * result arrives through the launcher's own callback.
 */
private fun openPicker(
    launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
    pendingPicker: MutableState<Boolean>,
) {
    setPendingPicker(pendingPicker, false)
    launcher.launch(null)
}

/**
 * Returns the last path segment, for example "/storage/emulated/0/Music" → "Music". A path with no
 * '/' is returned whole. A path ending in '/' has nothing after the last slash, so the full path
 * is returned.
 */
private fun dirName(path: String): String =
    path.substringAfterLast('/').ifEmpty { path }

/**
 * Maps a Storage Access Framework tree URI to a file-system path, or returns null when its last
 * segment cannot be read that way. Worked example: a document id "primary:Music/Pop" becomes
 * "<external storage>/Music/Pop", and "SD01:Songs" becomes "/storage/SD01/Songs".
 */
private fun treeUriToPath(treeUri: Uri): String? {
    // Returns null when the URI has no path segment. Otherwise the segment is decoded once more
    // before parsing.
    val docId = treeUri.lastPathSegment?.let { Uri.decode(it) } ?: return null
    // A volume-qualified id needs a colon. Without one, the path cannot be built and null is
    // returned.
    if (!docId.contains(':')) return null
    val volume = docId.substringBefore(':')
    // Trimming '/' makes "primary:" and "primary:/" both resolve to the volume root alone.
    val relative = docId.substringAfter(':', "").trim('/')
    val root = if (volume == "primary") {
        Environment.getExternalStorageDirectory().absolutePath
    } else {
        "/storage/$volume"
    }
    return if (relative.isEmpty()) root else "$root/$relative"
}

/**
 * A position anchor: capture a composable's bounds in the root window, and optionally
 * keep its own content invisible.
 */
@Composable
private fun anchorModifier(slot: Int, ctx: AnchorCtx, hidden: Boolean): Modifier {
    // Records bounds relative to the root on every layout, under `slot`. OnboardingScreen passes
    // the page index as the slot, so slot numbers equal page numbers.
    var m = Modifier.onGloballyPositioned { ctx.raw[slot] = it.boundsInRoot() }
    // Alpha 0 keeps the element laid out and still reporting bounds, so a hidden anchor keeps
    // feeding the flight overlay its position.
    if (hidden) m = m.graphicsLayer { alpha = 0f }
    return m
}

/** Label that fades in and rises slightly each time its text changes. */
@Composable
private fun SwapLabel(label: String, size: Int) {
    val p = LocalMelvoPalette.current
    // `remember(label)` creates a fresh Animatable at 0 for each new label, so the new text starts
    // invisible on its first frame. It does not briefly show at the old label's full alpha.
    val reveal = remember(label) { Animatable(0f) }
    LaunchedEffect(label) { reveal.snapTo(0f); reveal.animateTo(1f, tween(380, easing = EaseOut)) }
    Text(
        label,
        modifier = Modifier.padding(vertical = 12.dp).graphicsLayer {
            alpha = reveal.value
            // translationY is in pixels: at reveal 0 the text sits 6 px lower, and at 1 it is at
            // rest.
            translationY = (1f - reveal.value) * 6f
        },
        color = p.background,
        style = TextStyle(
            fontSize = size.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = if (size >= 16) 2.sp else 3.sp,
        ),
    )
}

/**
 * A fast-start, slow-finish curve shared by the page slide, the flights, the button resize and the
 * label reveal. Changing it changes all of them at once.
 */
internal val EaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)

// Draws one variant of the onboarding illustration at the given pixel size and alpha:
// 0 is the ink mark, 1 a gradient music tile, anything else a folder tile.
@Composable
private fun FlyVariant(variant: Int, w: Float, h: Float, alpha: Float) {
    val palette = LocalMelvoPalette.current
    val density = LocalDensity.current
    // `w` and `h` arrive in pixels from the overlay and are converted to dp here so the variants
    // can size their shapes.
    val wDp = with(density) { w.toDp() }
    val hDp = with(density) { h.toDp() }
    Box(
        modifier = Modifier
            .size(wDp, hDp)
            .graphicsLayer { this.alpha = alpha },
        contentAlignment = Alignment.TopStart
    ) {
        when (variant) {
            0 -> InkMark(size = wDp)
            1 -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(wDp * 0.17f))
                        .background(
                            brush = Brush.linearGradient(listOf(Color(0xFF3E4A45), Color(0xFFA2ACA1))),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = MvIcons.Outlined.libraryMusic,
                        contentDescription = null,
                        modifier = Modifier.size(wDp * 0.34f),
                        tint = Color(0xFFE9ECE8),
                    )
                }
            }
            else -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(wDp * 0.28f))
                        .background(palette.surface)
                        .border(1.dp, palette.divider, RoundedCornerShape(wDp * 0.28f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = MvIcons.Outlined.folder,
                        contentDescription = null,
                        modifier = Modifier.size(wDp * 0.47f),
                        tint = palette.onSurface,
                    )
                }
            }
        }
    }
}


/* ——— 0 · Brand ——— */

@Composable
private fun BrandPage(active: Boolean, drawnLanded: Boolean, modifier: Modifier) {
    val pal = LocalMelvoPalette.current
    // Each pair is a wordmark for WordmarkMorph and the line shown under it. The first pair is
    // what the page shows before the first rotation.
    val names = remember {
        listOf("予声" to "简体中文", "予聲" to "繁體中文", "멜보" to "한국어", "MELVO" to "ENGLISH · GLOBAL")
    }
    var ni by remember { mutableIntStateOf(0) }
    // Starts fully inked if a flight has already landed on this page, so returning never replays
    // the ink from empty.
    val inked = remember { Animatable(if (drawnLanded) 1f else 0f) }
    // The order of the branches matters. A landed flight always forces full ink, even on an
    // inactive page. An inactive page otherwise does nothing. Full ink is left alone. The
    // remaining case waits 300 ms and then inks over 1 s. If the page loses focus mid-animation,
    // the effect is cancelled and the partial value stays, then resumes from there.
    LaunchedEffect(active, drawnLanded) {
        when {
            drawnLanded -> inked.snapTo(1f)
            !active -> {}
            inked.value >= 1f -> {}
            else -> {
                delay(300)
                inked.animateTo(1f, tween(1000, easing = EaseOut))
            }
        }
    }
    // —— 名字轮换：2.6s 一换 —— //
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the rotation runs as long as the page is composed, whether or not it
        // is active. That is always the case here, because all five pages stay composed.
        delay(2600)
        while (true) {
            // Wraps with modulo: with four names, index 3 goes back to 0.
            ni = (ni + 1) % names.size
            delay(2600)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .fillMaxSize()
                .widthIn(max = 560.dp)
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // —— 墨迹标记：WaveBg 铺在后面，InkMark 叠在上面 ——
            Box(Modifier.padding(bottom = 30.dp), contentAlignment = Alignment.Center) {
                WaveBg()
                // `modifier` is the anchor modifier from OnboardingScreen. Because it wraps only
                // the 86 dp mark, the flight uses the mark's bounds rather than the whole page. It
                // is drawn after WaveBg, so it sits on top.
                Box(modifier, contentAlignment = Alignment.TopStart) {
                    InkMark(size = 86.dp, inked = inked.value)
                }
            }
            // —— 商标变形：首屏停在「予声」，随名字轮换 ——
            WordmarkMorph(names[ni].first, Modifier.rise(120, active))
            Spacer(Modifier.height(10.dp))
            // —— 地域小字：随名字轮换淡入淡出 ——
            Box(Modifier.height(16.dp).rise(200, active), contentAlignment = Alignment.TopStart) {
                // AnimatedContent is keyed on the region string, so every rotation swaps it.
                AnimatedContent(
                    targetState = names[ni].second,
                    modifier = Modifier.fillMaxSize(),
                    transitionSpec = {
                        fadeIn(tween(500, delayMillis = 120)) togetherWith fadeOut(tween(400))
                    },
                    contentAlignment = Alignment.Center,
                ) { s ->
                    Text(
                        s,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = pal.secondary,
                            fontSize = 12.sp,
                            letterSpacing = 6.sp,
                        ),
                    )
                }
            }
            Spacer(Modifier.height(38.dp))
            Text(
                "让每一段旋律，都有自己的位置",
                modifier = Modifier.rise(300, active),
                style = TextStyle(
                    color = pal.onSurface.copy(alpha = 0.85f),
                    fontSize = 15.sp,
                    letterSpacing = 2.sp,
                ),
            )
        }
    }
}

@Composable
private fun WaveBg() {
    val pal = LocalMelvoPalette.current

    // Per-bar period and phase offset of the triangle wave
    val periods = remember {
        listOf(
            0.86f, 1.12f, 0.74f, 1.28f, 0.92f, 1.05f, 0.78f, 1.2f, 0.88f, 1.34f,
            0.72f, 1.1f, 0.96f, 1.24f, 0.82f, 1.08f, 0.76f, 1.16f, 0.9f, 1.02f,
        )
    }
    // A fixed per-bar offset added to each bar's phase, so the 20 bars start at different points
    // of their wave.
    val rnds = remember {
        listOf(
            -0.2f, -0.7f, -0.35f, -0.1f, -0.55f, -0.8f, -0.4f, -0.15f, -0.6f, -0.45f,
            -0.25f, -0.7f, -0.05f, -0.5f, -0.3f, -0.65f, -0.4f, -0.2f, -0.55f, -0.35f,
        )
    }

    // The phase grows by 0.04 roughly every 40 ms, about one unit per second, and is never reset.
    var phase by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) { delay(40); phase += 0.04f }
    }

    val density = LocalDensity.current
    Canvas(Modifier.size(272.dp, 60.dp).graphicsLayer { this.alpha = 0.45f }) {
        val gap = with(density) { 8.dp.toPx() }
        val barW = with(density) { 5.dp.toPx() }
        // With 20 bars this is 20 × 5 dp + 19 × 8 dp = 252 dp, which leaves 10 dp on each side of
        // the 272 dp canvas.
        val total = periods.size * barW + (periods.size - 1) * gap
        var x = (size.width - total) / 2f
        periods.forEachIndexed { i, period ->
            val mod = ((phase / period + rnds[i]) % 2f + 2f) % 2f
            // The triangle peaks at mod = 1. For mod 1.8 it gives 1 − 0.8 = 0.2.
            val tri = 1f - abs(mod - 1f)
            // Bar height ranges from 12 dp at tri = 0 to 46 dp at tri = 1. The 0.2 example gives
            // 18.8 dp, and every height fits the 60 dp canvas.
            val h = with(density) { (tri * 34f + 12f).dp.toPx() }
            // Bars fade out towards the left and right edges of the canvas
            val fade = 0.16f * total + 1f
            // Alpha is the smaller of the left and right edge distances divided by `fade`, capped
            // at 1. The first bar sits 10 dp in, against a fade of about 0.16 × 252 ≈ 40 dp, so it
            // draws at roughly 0.25.
            val barAlpha = min(x / fade, min((size.width - x - barW) / fade, 1f)).coerceIn(0f, 1f)
            drawRoundRect(
                color = pal.accent.copy(alpha = barAlpha),
                topLeft = Offset(x, size.height / 2f - h / 2f),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 2f, barW / 2f),
            )
            // The next bar starts one bar width plus one gap further right.
            x += barW + gap
        }
    }
}

// One animated slot per character of the wordmark: horizontal position,
// enter progress and exit progress.
class WordSlot(
    val ch: String,
    val x: Animatable<Float, AnimationVector1D>,
    val enter: Animatable<Float, AnimationVector1D>,
    val exit: Animatable<Float, AnimationVector1D>,
)

@Composable
private fun WordmarkMorph(text: String, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val style = TextStyle(fontSize = 42.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 8.sp)
    /**
     * Slots are keyed by the character itself. A character that appears twice in one text
     * therefore maps to a single slot, and its later position wins. A character shared by two
     * names keeps its slot and slides instead of re-entering: going from "予声" to "予聲" keeps 予,
     * exits 声 and enters 聲.
     */
    val slots = remember { mutableStateMapOf<String, WordSlot>() }

    LaunchedEffect(text) {
        // Each character is measured on its own with the same style, so the widths ignore kerning
        // between neighbours.
        val widths = text.map { measurer.measure(it.toString(), style).size.width.toFloat() }
        val gap = with(density) { 8.sp.toPx() }
        // `total` counts one gap after every character, the last one included, so the centring
        // leaves half a gap of extra room on the right.
        val total = widths.sum() + gap * text.length
        // Lays out inside a fixed 320 dp width, the same as the Box below, whatever the real
        // screen width.
        val screenW = with(density) { 320.dp.toPx() }
        var x = (screenW - total) / 2f
        val seen = mutableSetOf<String>()
        text.forEachIndexed { i, ch ->
            val key = ch.toString()
            seen += key
            // Captures this character's target x before advancing the cursor by its width plus a
            // gap.
            val tx = x
            x += widths[i] + gap
            val existing = slots[key]
            if (existing == null) {
                // A new slot starts at its final x with enter 0 and exit 1. Only its enter
                // animation plays.
                val s = WordSlot(key, Animatable(tx), Animatable(0f), Animatable(1f))
                slots[key] = s
                launch {
                    // New characters are staggered by 120 ms per index: the third character starts
                    // 240 ms in.
                    delay(120L * i)
                    // The second control point is above 1, so scale and alpha overshoot slightly
                    // before settling.
                    s.enter.animateTo(1f, tween(650, easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)))
                }
            } else {
                // A new text restarts this LaunchedEffect and cancels the previous exit
                // coroutines, including their removal, so a returning slot may hold a partial exit
                // value. It is snapped back to fully present here.
                if (existing.exit.value < 1f) existing.exit.snapTo(1f)
                // A kept character slides to its new x over 680 ms.
                launch { existing.x.animateTo(tx, tween(680, easing = CubicBezierEasing(0.4f, 0f, 0.2f, 1f))) }
            }
        }
        // Takes a copy of the values before filtering, because the slots are removed later from
        // the launched coroutines.
        slots.values.toList().filter { it.ch !in seen }.forEach { s ->
            launch {
                s.exit.animateTo(0f, tween(280))
                // The slot leaves the map only after its fade finishes. If a new text cancels the
                // fade first, the slot stays in the map and is reused or exited again on the next
                // run.
                slots.remove(s.ch)
            }
        }
    }

    Box(modifier.size(320.dp, 56.dp)) {
        // The enter and exit values are read during composition, so the Box recomposes on every
        // animation frame. The x value is read only inside the offset lambda.
        slots.values.forEach { s ->
            val t = s.enter.value
            val e = s.exit.value
            Text(
                s.ch,
                modifier = Modifier
                    .offset { IntOffset(s.x.value.roundToInt(), 0) }
                    .graphicsLayer {
                        // Alpha is the product of the two progresses, so a slot is fully visible
                        // only when it has entered and is not exiting.
                        alpha = t * e
                        // Scale grows from 0.7 at enter 0 to 1.0 at enter 1.
                        val sc = 0.3f * t + 0.7f
                        scaleX = sc; scaleY = sc
                        // Entering text rises from 10 px below. Exiting text sinks up to 14 px
                        // while it fades.
                        translationY = (1f - t) * 10f + (1f - e) * 14f
                    },
                style = style.copy(color = p.onSurface),
            )
        }
    }
}

/**
 * Welcome page: brand mark, tagline and a card listing the local-only benefits,
 * each block revealed with a staggered [rise].
 */
@Composable
private fun LocalPage(visible: Boolean,
    modifier: Modifier) {
    val palette = LocalMelvoPalette.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .widthIn(max = 560.dp)
            .padding(horizontal = 28.dp)
            .padding(top = 70.dp, bottom = 46.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
	                // The anchor modifier wraps only the 86 dp mark, so a flight to or from this
	                // page uses the mark's bounds.
	                Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
	                    InkMark(86.dp)
	                }
	                Spacer(Modifier.height(16.dp))
	                Text(
	                    text = "Created by Lumen Atelier",
	                    style = TextStyle(
	                        color = palette.secondary,
	                        fontSize = 11.5.sp,
	                        letterSpacing = 3.sp,
	                    ),
	                    modifier = Modifier.rise(visible = visible, delayMillis = 120),
	                )
	                Spacer(Modifier.height(10.dp))
	                Text(
	                    text = "你的音乐\n只属于你",
	                    style = TextStyle(
	                        color = palette.onSurface,
	                        fontSize = 30.sp,
	                        lineHeight = 40.sp,
	                        fontWeight = FontWeight.Bold,
	                        letterSpacing = 1.sp,
	                    ),
	                    modifier = Modifier.rise(visible = visible, delayMillis = 180),
	                )
	                Spacer(Modifier.height(34.dp))
	                Column(
	                    modifier = Modifier
	                        .fillMaxWidth()
	                        .rise(visible = visible, delayMillis = 280)
	                        .clip(RoundedCornerShape(22.dp))
	                        .background(palette.surface)
	                        .border(1.dp, palette.divider, RoundedCornerShape(22.dp)),
	                ) {
	                    BenefitRow(
	                        icon = MvIcons.Outlined.personOff,
	                        title = "无需注册登录",
	                        subtitle = "打开即用，不留痕迹",
	                        index = 0,
	                    )
	                    BenefitRow(
	                        icon = MvIcons.Outlined.volumeOff,
	                        title = "0 广告打扰",
	                        subtitle = "没有开屏，没有推送",
	                        index = 1,
	                    )
	                    BenefitRow(
	                        icon = MvIcons.Outlined.phoneIphone,
	                        title = "只存你手机里",
	                        subtitle = "听什么歌，只有你知道",
	                        index = 2,
	                    )
	                }
    }
}

/** Fades and slides the content up into place once [visible], after [delayMillis]. */
@Composable
private fun Modifier.rise(delayMillis: Int, visible: Boolean): Modifier {
    // Both values return to their hidden state when `visible` turns false, so leaving a page fades
    // its content out and it replays on return. The delay applies in both directions.
    val alpha by animateFloatAsState(
        if (visible) 1f else 0f,
        animationSpec = tween(520, delayMillis = delayMillis), label = "alpha",
    )
    // The rest offset is 26, converted from dp to pixels inside the layer block below.
    val offset by animateFloatAsState(
        if (visible) 0f else 26f,
        animationSpec = tween(620, delayMillis = delayMillis), label = "offset",
    )
    // Both animated values are read inside the layer block, which applies the fade and the
    // downward shift to the modified content.
    return this.graphicsLayer { this.alpha = alpha; translationY = offset.dp.toPx() }
}

@Composable
private fun BenefitRow(title: String, subtitle: String, icon: ImageVector, index: Int) {
    val palette = LocalMelvoPalette.current
	        Row(
	            verticalAlignment = Alignment.CenterVertically,
	            modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp).fillMaxWidth(),
	        ) {
	            Icon(icon, contentDescription = null, tint = palette.secondary)
	            // A Spacer with only start padding acts as a 12 dp horizontal gap between the icon
	            // and the text.
	            Spacer(Modifier.padding(start = 12.dp))
	            Column {
	                Text(
	                    title,
	                    style = MaterialTheme.typography.bodyLarge,
	                    color = palette.onSurface,
	                )
	                Text(
	                    subtitle,
	                    style = MaterialTheme.typography.bodySmall,
	                    color = palette.secondary,
	                )
	            }
	        }
}


/* ================================================================ *
 * P3 · 全屏歌词
 * ================================================================ */

@Composable
private fun LyricPage(
    visible: Boolean,
    modifier: Modifier,
    permGranted: Boolean,
    modeOn: Boolean,
    onPermRequest: () -> Unit,
    onModeChange: (Boolean) -> Unit,
) {
    val palette = LocalMelvoPalette.current
    // One linear 0→1 pass every 6 s drives both karaoke lines.
    val t = remember { Animatable(0f) }
    // Keyed on Unit, so the loop keeps running while the page is off-screen, because every page
    // stays composed.
    LaunchedEffect(Unit) {
        t.snapTo(0f)
        while (true) {
            t.animateTo(1f, tween(6000, easing = LinearEasing)) // 6s 循环
            t.snapTo(0f)
        }
    }
    // 两行歌词在循环中各自的高亮进度
    val progA = ((t.value - 0.04f) / 0.36f).coerceIn(0f, 1f)
    val progB = ((t.value - 0.46f) / 0.42f).coerceIn(0f, 1f)

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Drawn first, so the blobs sit behind the column.
        Blobs()
        Column(
            modifier = Modifier
                .fillMaxSize()
                .widthIn(max = 560.dp)
                .padding(horizontal = 28.dp)
                .padding(top = 70.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 封面
            Box(modifier.align(Alignment.CenterHorizontally), contentAlignment = Alignment.TopStart) {
                Box(
                    Modifier
                        .size(200.dp)
                        .rise(50, visible)
                        .then(
                            if (!palette.isDark) Modifier.shadow(18.dp, RoundedCornerShape(34.dp))
                            else Modifier,
                        )
                        .clip(RoundedCornerShape(34.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFF3E4A45), Color(0xFFA2ACA1)))),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(MvIcons.Outlined.libraryMusic, null, Modifier.size(68.dp), tint = Color(0xFFE9ECE8))
                }
            }
            Spacer(Modifier.height(40.dp))
            Text(
                "Created by Sample Studio",
                Modifier.rise(120, visible),
                style = TextStyle(palette.secondary, 11.5.sp, letterSpacing = 2.sp),
            )
            Spacer(Modifier.height(18.dp))
            KaraokeLine("风把旋律吹进了耳朵里", progA, false, Modifier.rise(200, visible))
            Spacer(Modifier.height(18.dp))
            KaraokeLine("下一页的歌单在等我", progB, true, Modifier.rise(280, visible))
            // The weighted spacer pushes the permission and mode rows to the bottom of the column,
            // and the fixed 110 dp spacer leaves room under them.
            Spacer(Modifier.weight(1f))
            // The row only shows the permission state. Tapping it calls back into OnboardingScreen
            // to launch the request.
            PermRow(permGranted, onPermRequest, Modifier.rise(360, visible))
            ModeRow(modeOn, onModeChange, Modifier.rise(440, visible))
            Spacer(Modifier.height(110.dp))
        }
    }
}

// Animated background blobs of the onboarding screen: two soft radial gradients
// that grow, shrink and drift on a looping animation.
@Composable
private fun Blobs() {
    val p = LocalMelvoPalette.current
    val idle = remember { Animatable(0f) }
    // The first pass goes 0→1 in 14 s. The loop then goes back to 0 over 18 s and up again over 14
    // s, using a symmetric ease-in-out curve.
    LaunchedEffect(Unit) {
        idle.animateTo(1f, tween(14_000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
        while (true) {
            idle.animateTo(0f, tween(18_000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
            idle.animateTo(1f, tween(14_000, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)))
        }
    }
    val leftBlobColor = if (p.isDark) Color(0xFF3E4A45) else Color(0xFFB9C4B6)
    val rightBlobColor = if (p.isDark) Color(0xFF4A4436) else Color(0xFFD8CDBC)
    Box(
        Modifier.fillMaxSize().graphicsLayer { alpha = 0.55f },
    ) {
        Box(
            Modifier
                .size(300.dp)
                .offset((-60).dp, (40 + 70 * idle.value).dp)
                .graphicsLayer {
                    scaleX = 1f + 0.15f * idle.value
                    // Reads back the scaleX just set in this block, so both axes always match.
                    scaleY = scaleX
                }
                .background(
                    Brush.radialGradient(
                        colors = listOf(leftBlobColor.copy(alpha = 0.9f), Color.Transparent),
                    ),
                ),
        )
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(280.dp)
                .offset(60.dp, (280 - 50 * idle.value).dp)
                .graphicsLayer {
                    scaleX = 1f - 0.10f * idle.value
                    scaleY = scaleX
                }
                .background(
                    Brush.radialGradient(
                        colors = listOf(rightBlobColor.copy(alpha = 0.9f), Color.Transparent),
                    ),
                ),
        )
    }
}

@Composable
private fun KaraokeLine(
    text: String,
    progress: Float,
    secondary: Boolean,
    modifier: Modifier = Modifier,
) {
    val p = LocalMelvoPalette.current
    // The secondary line is smaller and has no fixed line height.
    val baseStyle = if (secondary) {
        TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp)
    } else {
        TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp, letterSpacing = 1.sp)
    }

    // Both texts share the same style, width and layer alpha, so their glyphs line up exactly and
    // the overlay only changes colour.
    Box(modifier.fillMaxWidth()) {
        Text(
            text,
            style = baseStyle, color = p.secondary,
            modifier = Modifier.fillMaxWidth().graphicsLayer { alpha = if (secondary) 0.65f else 1f },
        )
        // Overlay drawn only across the revealed fraction of the width.
        Text(
            text,
            style = baseStyle, color = p.onSurface,
            modifier = Modifier.fillMaxWidth()
                .graphicsLayer { alpha = if (secondary) 0.65f else 1f }
                .drawWithContent {
                    // The clip runs left to right. With progress 0.5 on a 300 px line, it cuts at
                    // 150 px. Progress 0 draws none of the overlay and 1 draws all of it.
                    val revealed = size.width * progress
                    clipRect(right = revealed) { this@drawWithContent.drawContent() }
                },
        )
    }
}

// Shared easing curve with a slight overshoot.
private val SpringEase = CubicBezierEasing(.34f, 1.4f, .64f, 1f)

// Permission row: the music icon cross-fades into a check mark once access is granted.
@Composable
private fun PermRow(granted: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = LocalMelvoPalette.current
    // swap is 0 when denied and 1 when granted. The overshoot easing can carry it briefly past 1.
    val swap by animateFloatAsState(
        targetValue = if (granted) 1f else 0f,
        animationSpec = tween(350, easing = SpringEase), label = "swap",
    )
    Row(
        modifier = modifier.fillMaxWidth()
            .drawWithContent {
                drawContent()
                // Drawn after the content, as a 1 px divider along the top edge of the row.
                drawLine(p.divider, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f)
            }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(42.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(if (granted) p.onSurface else p.background)
                .border(1.dp, if (granted) p.onSurface else p.divider, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(MvIcons.Outlined.libraryMusic, null,
                modifier = Modifier.size(21.dp).graphicsLayer {
                    // The music icon fades and shrinks to half size while the check grows from
                    // half to full. At swap 0.5, both are at alpha 0.5 and scale 0.75.
                    alpha = 1f - swap
                    val sc = 1f - 0.5f * swap
                    scaleX = sc; scaleY = sc
                },
                tint = p.secondary)
            Icon(Icons.Outlined.CheckCircle, null,
                modifier = Modifier.size(21.dp).align(Alignment.Center).graphicsLayer {
                    alpha = swap
                    val sc = 0.5f + 0.5f * swap
                    scaleX = sc; scaleY = sc
                },
                tint = p.background)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("访问你的音乐", style = TextStyle(color = p.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(2.dp))
            Text(
                if (granted) "已允许，可以继续" else "用于扫描手机中的音频文件",
                style = TextStyle(color = p.secondary, fontSize = 12.sp),
            )
        }
        Box(
            modifier = Modifier.clip(CircleShape)
                .background(p.onSurface)
                .clickable(enabled = !granted, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .graphicsLayer { alpha = if (granted) 0.55f else 1f },
        ) {
            Text(
                if (granted) "已允许" else "允许访问",
                color = p.background,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}


@Composable
private fun ModeRow(online: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    val pal = LocalMelvoPalette.current
    val progress by animateFloatAsState(
        targetValue = if (online) 1f else 0f,
        animationSpec = tween(350, easing = SpringEase),
        label = "modeswap",
    )
    Row(
        modifier
            .fillMaxWidth()
            .drawWithContent {
                drawContent()
                drawLine(pal.divider, Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1f)
            }
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(pal.background)
                .border(1.dp, pal.divider, RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The two icons cross-fade and scale as the mode switches.
            Icon(
                MvIcons.Outlined.wifi, null,
                Modifier
                    .size(21.dp)
                    .graphicsLayer {
                        // The wifi icon goes from alpha 0 at half size (offline) to alpha 1 at
                        // full size (online).
                        alpha = progress
                        scaleX = .5f + progress * .5f; scaleY = scaleX
                    },
                tint = pal.secondary,
            )
            Icon(
                MvIcons.Outlined.wifiOff, null,
                Modifier
                    .size(21.dp)
                    .graphicsLayer {
                        alpha = 1f - progress
                        scaleX = 1.5f - progress * .5f; scaleY = scaleX
                    },
                tint = pal.secondary,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "软件模式",
                style = TextStyle(pal.onSurface, 15.sp, FontWeight.SemiBold),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                if (online) "在线可联网匹配歌词、搜索封面等" else "只用本地文件，不进行任何联网请求",
                style = TextStyle(pal.secondary, 12.sp),
            )
        }
        // Each pill always reports a fixed value, so tapping the pill that is already selected
        // still calls onChange with the same mode.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MvMPill("在线", online) { onChange(true) }
            MvMPill("离线", !online) { onChange(false) }
        }
    }
}

// Pill-shaped toggle button; the selected state inverts its colours.
@Composable
private fun MvMPill(label: String, selected: Boolean, onClick: () -> Unit) {
    val p = LocalMelvoPalette.current
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) p.onSurface else p.surface)
            .border(1.dp, if (selected) p.onSurface else p.divider, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            label,
            color = if (selected) p.background else p.secondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

@Composable
private fun FolderPage(
    animate: Boolean,
    hero: Modifier,
    showAllFolders: Boolean,
    selDirs: Set<String>,
    onPickFolder: (String) -> Unit,
    onToggleAllFolders: () -> Unit,
    onAddFolder: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    // Every folder that was ever selected stays listed, so deselected ones can animate out
    val seenDirs = remember { mutableStateListOf<String>() }
    // Folders are only added, in the order they were first seen. A deselected folder keeps its
    // entry, so its chip collapses out, and if it is selected again it expands back in its old
    // position.
    LaunchedEffect(selDirs) { for (dir in selDirs) if (dir !in seenDirs) seenDirs.add(dir) }
    Column(Modifier.fillMaxSize().widthIn(max = 560.dp).padding(horizontal = 28.dp).padding(top = 70.dp, bottom = 46.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // `hero` is the anchor modifier, so the flight uses the 64 dp folder tile's bounds.
        Box(hero, contentAlignment = Alignment.TopStart) {
            Box(Modifier.size(64.dp).rise(50, animate)
                .clip(RoundedCornerShape(18.dp)).background(p.surface).border(1.dp, p.divider, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center) {
                Icon(MvIcons.Outlined.folder, null, Modifier.size(30.dp), tint = p.onSurface)
            }
        }
        Spacer(Modifier.height(26.dp))
        Text("要扫描的文件夹",
            Modifier.rise(120, animate),
            style = TextStyle(color = p.onSurface, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp))
        Spacer(Modifier.height(10.dp))
        Text("选到你放歌的文件夹",
            Modifier.rise(160, animate),
            style = TextStyle(color = p.secondary, fontSize = 13.sp))
        Spacer(Modifier.height(22.dp))
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The all-folders chip is shown while that flag is on. Its remove button calls
            // onToggleAllFolders.
            AnimatedVisibility(
                visible = showAllFolders,
                enter = fadeIn(tween(240)) + expandVertically(tween(260)),
                exit = fadeOut(tween(160)) + shrinkVertically(tween(240)),
            ) {
                FolderChip("所有文件夹", "设备全部音频",
                    Modifier.rise(180, animate)) { onToggleAllFolders() }
            }
            seenDirs.forEach { path ->
                AnimatedVisibility(
                    visible = path in selDirs,
                    enter = fadeIn(tween(240)) + expandVertically(tween(260)),
                    exit = fadeOut(tween(160)) + shrinkVertically(tween(240)),
                ) {
                    // The subtitle strips the storage prefixes: "/storage/emulated/0/Music/Pop"
                    // becomes "内部存储/Music/Pop", and "/storage/SD01/Songs" becomes
                    // "内部存储/SD01/Songs". A path that strips down to nothing shows "根目录".
                    FolderChip(dirName(path), "内部存储/${path.removePrefix("/storage/emulated/0/").removePrefix("/storage/").trim('/').ifEmpty { "根目录" }}",
                        Modifier.rise(180, animate)) { onPickFolder(path) }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The add button calls onAddFolder, which opens the directory sheet in OnboardingScreen.
        Row(
            Modifier.rise(260, animate).clip(androidx.compose.foundation.shape.CircleShape)
                .background(p.onSurface).clickable(onClick = onAddFolder).padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(MvIcons.Outlined.folder, null, Modifier.size(18.dp), tint = p.background)
            Spacer(Modifier.width(8.dp))
            Text("添加文件夹", color = p.background, style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        }
    }
}

// A folder chip with a leading folder icon, a name and a subtitle, and a round
// remove button at its end.
@Composable
private fun FolderChip(
    name: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    onRemove: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    // A fixed 70 dp height and one-line text keep every chip the same size, so AnimatedVisibility
    // expands and shrinks them evenly.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(70.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(p.surface)
            .border(1.dp, p.divider, RoundedCornerShape(18.dp))
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(MvIcons.Outlined.folder, null, Modifier.size(22.dp), tint = p.onSurface)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                name,
                maxLines = 1,
                style = TextStyle(color = p.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
            )
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                maxLines = 1,
                style = TextStyle(color = p.secondary, fontSize = 12.sp),
            )
        }
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .border(1.dp, p.divider, CircleShape)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // The content description names the folder, so each remove button is announced
            // separately.
            Icon(Icons.Outlined.Close, "移除 $name", Modifier.size(13.dp), tint = p.secondary)
        }
    }
}

// Row in the directory sheet: a check mark when selected and an optional song count.
@Composable
private fun DirSheetRow(
    title: String,
    trailingIcon: ImageVector?,
    isPublic: Boolean,
    count: Int?,
    onClick: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    SettingRow(
        title, icon = trailingIcon,
        trailing = {
            if (isPublic) Icon(Icons.Outlined.Check, null, Modifier.size(18.dp), p.accent)
            if (count != null) Text("${count}首", Modifier.padding(end = 6.dp), p.secondary, style = MvText.meta)
        },
        onClick = onClick,
    )
}

@Composable
private fun SheetHairline() {
    val p = LocalMelvoPalette.current
    // A full-width 1 dp divider in the palette's divider colour.
    Box(Modifier.fillMaxWidth().height(1.dp).background(p.divider))
}

/** 就绪页：封面墙 + 中心辐射光晕 + 「一切就绪」。 */
@Composable
private fun ReadyPage(z: Boolean, modifier: Modifier) {
    val p = LocalMelvoPalette.current
    // Reads the store's current state during composition, so new albums recompose the page.
    val data = MelvoStore.state.collectAsState().value
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // 最多取 48 张封面；没有专辑时用 48 个占位格
    val albums = remember(data.albums) {
        // Rebuilt only when the album list changes. Real tiles all pass 0 as the second argument,
        // while placeholders pass their index 0..47.
        data.albums.take(48).map { WallTile(it.artUri, 0) }.ifEmpty {
            List(48) { i -> WallTile(null, i) }
        }
    }

    Box(Modifier.fillMaxSize().background(p.background)) {
        // 封面墙，高度为屏幕高度
        CoverWall(
            tiles = albums,
            visibleHeight = configuration.screenHeightDp.dp,
            modifier = Modifier.fillMaxWidth(),
            alpha = if (p.isDark) 0.60f else 0.40f,
        )

        // 中心辐射：panel 色从中心散开，逐渐变为透明
        val wPx = with(density) { configuration.screenWidthDp.dp.toPx() }
        // On a 1080 × 2400 px screen, the glow centres at (540, 1008) with radius (442.8 + 660) /
        // 2 = 551.4 px. It is 0.92 opaque at the centre, 0.50 at 62% of the radius, and
        // transparent from 90%.
        val hPx = with(density) { configuration.screenHeightDp.dp.toPx() }
        val panel = Color(if (p.isDark) 0xFF171917 else 0xFFF4F5F3)
        Box(
            Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    0.00f to panel.copy(alpha = 0.92f),
                    0.62f to panel.copy(alpha = 0.50f),
                    0.90f to Color.Transparent,
                    center = Offset(wPx * 0.50f, hPx * 0.42f),
                    radius = (wPx * 0.41f + hPx * 0.275f) / 2f,
                )
            )
        )

        Column(
            Modifier.fillMaxSize().widthIn(max = 560.dp).padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // `modifier` is the anchor modifier, so a flight into this page lands on the 86 dp
            // mark.
            Box(modifier) { InkMark(size = 86.dp) }
            Spacer(Modifier.height(22.dp))
            Text("MELVO", style = TextStyle(color = p.secondary, fontSize = 11.5.sp, letterSpacing = 3.sp),
                modifier = Modifier.rise(120, z).padding(start = 3.dp))
            Spacer(Modifier.height(10.dp))
            Text("一切就绪", style = TextStyle(color = p.onSurface, fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp),
                modifier = Modifier.rise(120, z))
            Spacer(Modifier.height(14.dp))
            Text("接下来的时间，予声陪你。", style = TextStyle(color = p.secondary, fontSize = 15.sp),
                modifier = Modifier.rise(200, z).padding(start = 7.dp))
            Spacer(Modifier.height(150.dp)) // 底部留白，让居中的内容整体上移
        }
    }
}

/**
 * Maps a page to the shape its anchor wraps: page 2 shows the music tile, page 3 the folder tile,
 * and pages 0, 1 and 4 the ink mark. A 1 → 2 flight therefore cross-fades the ink mark into the
 * music tile.
 */
private fun variantOf(page: Int) = when (page) {
    2 -> 1
    3 -> 2
    else -> 0
}


/**
 * Hosts the whole flow. onEnter receives the bottom button's window bounds from its last layout,
 * or null if it has not been laid out yet.
 */
@Composable
fun OnboardingScreen(onEnter: (Rect?) -> Unit) {
	val P = LocalMelvoPalette.current
	val ctx = LocalContext.current
	val scope = rememberCoroutineScope()
	val state by MelvoStore.state.collectAsState()

	val density = LocalDensity.current
	// One page width in pixels. Every page shift and resting offset is a multiple of it.
	val screenWidthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }

	// 各页及徽章的锚点位置，供页间飞行过渡使用
	val anchor = remember { AnchorCtx() }

	val page = remember { mutableIntStateOf(0) }

	// 横向拖拽累计的像素量；settle 是 5 屏共同的水平位移
	var dragX by remember { mutableFloatStateOf(0f) }
	// settle rests at -page × width and also follows the finger while dragging.
	val settle = remember { Animatable(0f) }

	// Checks READ_MEDIA_AUDIO on API 33 and later, and READ_EXTERNAL_STORAGE below that. The same
	// split is used when the request is launched.
	val permGranted = mutableStateOf(
		if (Build.VERSION.SDK_INT >= 33)
			ctx.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
		else
			ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
	)
	// The launcher's result writes straight into permGranted, which unblocks page 2.
	val permLauncher = rememberLauncherForActivityResult(
		ActivityResultContracts.RequestPermission()
	) { granted -> permGranted.value = granted }

	// An empty stored set is read as "all folders", which matches what applyDirs stores when `all`
	// is true.
	val noDirs = remember { mutableStateOf(MelvoStore.scanDirs().isEmpty()) }
	val pickedDirs = remember { mutableStateOf(MelvoStore.scanDirs()) }
	// Worked values: all folders on with none picked gives 1. All folders off with two picked
	// gives 2. All folders off with none gives 0, which keeps page 3 from advancing.
	val pickedCount = (if (noDirs.value) 1 else 0) + pickedDirs.value.size

	var showSheet by remember { mutableStateOf(false) }
	// Pairs of directory path and song count, shown as rows in the directory sheet.
	var allDirs by remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
	var btnRect by remember { mutableStateOf<Rect?>(null) }

	// 进入文件夹页且尚未列出目录时，扫描设备上的音乐目录
	LaunchedEffect(page.intValue) {
		// Runs on every page change but acts only on page 3, and only while the list is empty. An
		// empty scan result is therefore retried on the next visit to page 3.
		if (page.intValue != 3 || allDirs.isNotEmpty()) return@LaunchedEffect
		MusicLibrary.primeMediaStore(ctx, MelvoStore.scanDirs())
		// Any exception from the scan becomes an empty list, so the sheet just shows no rows.
		allDirs = runCatching { MusicLibrary.allMusicDirs(ctx) }.getOrDefault(emptyList())
		MelvoStore.refreshAsync(ctx)
	}

	// 文件夹选择：OPEN_DOCUMENT_TREE（Storage Access Framework）。
	val treeLauncher = rememberLauncherForActivityResult(
		ActivityResultContracts.OpenDocumentTree()
	) { uri: Uri? ->
		if (uri != null) {
			// Failing to persist the grant is ignored, and the path is still added below.
			try {
				ctx.contentResolver.takePersistableUriPermission(
					uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
				)
			} catch (_: Throwable) {}
			val path = treeUriToPath(uri)
			// A URI that does not map to a path, or a folder already picked, changes nothing. A
			// new folder turns the all-folders flag off.
			if (path != null && !pickedDirs.value.contains(path)) {
				applyDirs(noDirs, pickedDirs, false, pickedDirs.value + path)
			}
		}
	}

	val anchorHidden = remember { mutableStateOf<Int?>(null) }
	val landHidden = remember { mutableStateOf<Int?>(null) }
	val slotLanded = remember { mutableStateOf(false) }
	val flyFrom = remember { mutableStateOf<Int?>(null) }
	val flyTo = remember { mutableStateOf<Int?>(null) }
	// The overlay's progress, animated 0→1 by startFlight.
	val flyP = remember { Animatable(0f) }
	val p1Drawn = remember { mutableStateOf(false) }

	// 松手时按拖拽距离决定前进、后退或回弹到当前页
	val threshold = 60f
	// The keys restart the detector when the page, the permission or the picked count changes, so
	// the pickedCount value captured for `go` stays current.
	val dragModifier = Modifier.pointerInput(page.intValue, permGranted.value, pickedCount) {
		detectHorizontalDragGestures(
			onDragStart = {
				dragX = 0f
			},
			onDragEnd = {
				val from = page.intValue
				var to = page.intValue
				if (dragX < -threshold) {
					// A drag past -60 px targets the next page and one past +60 px the previous,
					// clamped to 0..4. Anything within ±60 stays on the current page.
					to = (page.intValue + 1).coerceAtMost(4)
				} else if (dragX > threshold) {
					to = (page.intValue - 1).coerceAtLeast(0)
				}
				// 歌词页未授权时不能前进；文件夹页只能通过按钮前进
				if (from == 2 && !permGranted.value && to > 2) to = 2
				if (from == 3 && to > 3) to = 3
				dragX = 0f
				if (to != from) {
					go(
						pickedCount, scope, page, permGranted, anchor, screenWidthPx, settle,
						flyFrom, flyTo, anchorHidden, landHidden, flyP, slotLanded, p1Drawn, to
					)
				} else {
					scope.launch {
						// Springs back to the current page's resting offset with the same 380 ms
						// EaseOut used by `go`.
						settle.animateTo(-page.intValue * screenWidthPx, tween(durationMillis = 380, easing = EaseOut))
					}
				}
			},
			onDragCancel = {
				dragX = 0f
				scope.launch {
					settle.animateTo(-page.intValue * screenWidthPx, tween(durationMillis = 380, easing = EaseOut))
				}
			},
			onHorizontalDrag = { _, dragAmount ->
				val resisted = (page.intValue == 2 && !permGranted.value && dragAmount < 0f) ||
					(page.intValue == 3 && dragAmount < 0f)
				var dx = dragAmount
				// 边界保护：首页右拖 + 末页左拖都降到 35% 阻力
				if (dx < 0f && page.intValue == 4) dx *= 0.35f
				if (dx > 0f && page.intValue == 0) dx *= 0.35f
				dragX += if (resisted) dx * 0.35f else dx
				scope.launch { settle.snapTo(-page.intValue * screenWidthPx + dragX) }
			},
		)
	}

	Box(Modifier.fillMaxSize().background(P.background)) {
		Box(Modifier.fillMaxSize().then(dragModifier)) {
			// 5 屏始终保持组合，按 settle 与拖拽视差水平平移
			for (i in 0 until 5) {
				Box(
					Modifier
						.fillMaxSize()
						.onGloballyPositioned { anchor.pageRoot[i] = it.boundsInRoot() }
						.graphicsLayer {
							// Resting on page 2 with width 1080 puts settle at -2160, so page 2 is
							// at 0 and page 3 at 1080. During a drag, settle already includes
							// dragX, so every page moves by 0.95 × dragX.
							translationX = i * screenWidthPx + settle.value - dragX * 0.05f
						}
				) {
					val active = page.intValue == i
					// An anchor is hidden while it is an end of a flight, and anchor 1 also stays
					// hidden until a flight or jump has landed on page 1.
					val pageModifier = anchorModifier(i, anchor, OnboardingScreenAnchorHiddenAt(anchorHidden, landHidden, slotLanded, i))
					when (i) {
						0 -> BrandPage(active, p1Drawn.value, pageModifier)
						1 -> LocalPage(active, pageModifier)
						2 -> LyricPage(
							active,
							pageModifier,
							permGranted.value,
							state.settings.onlineMode,
							{
								permLauncher.launch(
									if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
									else Manifest.permission.READ_EXTERNAL_STORAGE
								)
							},
							{ enabled -> MelvoStore.setOnlineMode(enabled) },
						)
						3 -> FolderPage(
							active,
							pageModifier,
							noDirs.value,
							pickedDirs.value,
							{ removeDir ->
								applyDirs(noDirs, pickedDirs, noDirs.value, pickedDirs.value - removeDir)
							},
							{
								// The all-folders chip's remove button turns the flag off and
								// keeps the picked folders. That hides the chip, and with no
								// picked folders it brings pickedCount to 0.
								val dirs = pickedDirs.value
								applyDirs(noDirs, pickedDirs, false, dirs)
							},
							{ showSheet = true },
						)
						4 -> ReadyPage(active, pageModifier)
						else -> {}
					}
				}
			}
		}

		// 飞行过渡：在起止两页的锚点之间插值位置与尺寸，并交叉淡入两种形态
		val from = flyFrom.value
		val to = flyTo.value
		if (from != null && to != null) {
			val a = anchor.local(from)
			val b = anchor.local(to)
			if (a != null && b != null) {
				val p = flyP.value
				// The same shift expression startFlight uses. Going 1 → 2 with width 1080, the
				// shift starts at 0 and moves toward -1080 as settle heads to -2160, so the start
				// point travels left with page 1.
				val shift = from * screenWidthPx + settle.value
				// At p = 0 the overlay sits on the shifted source anchor and at p = 1 on the
				// target. Going from the 86 dp mark to the 200 dp cover, the width at p = 0.5 is
				// 143 dp.
				val x = a.left + shift + (b.left - (a.left + shift)) * p
				val y = a.top + (b.top - a.top) * p
				val w = a.width + (b.width - a.width) * p
				val h = a.height + (b.height - a.height) * p
				Box(
					Modifier
						.offset { IntOffset(x.roundToInt(), y.roundToInt()) }
						.size((w / density.density).dp, (h / density.density).dp)
				) {
					// The source shape fades out as the target fades in, so their alphas always
					// sum to 1.
					FlyVariant(variantOf(from), w, h, 1f - p)
					FlyVariant(variantOf(to), w, h, p)
				}
			}
		}

		// 页号指示器
		Row(
			Modifier.align(Alignment.BottomCenter).padding(bottom = 34.dp),
			horizontalArrangement = Arrangement.spacedBy(7.dp),
		) {
			for (i in 0 until 5) {
				// The current page's dot widens to 22 dp and the others shrink to 7 dp.
				val dotWidth by animateDpAsState(
					if (page.intValue == i) 22.dp else 7.dp,
					tween(durationMillis = 300, easing = SpringEase),
					label = "dot",
				)
				Box(
					Modifier
						.height(7.dp)
						.width(dotWidth)
						.clip(CircleShape)
						.background(if (page.intValue == i) P.onSurface else P.divider)
						.clickable {
							// Tapping a dot goes through the same gates as swiping. A dot two or
							// more pages away jumps without a flight.
							go(
								pickedCount, scope, page, permGranted, anchor, screenWidthPx, settle,
								flyFrom, flyTo, anchorHidden, landHidden, flyP, slotLanded, p1Drawn, i
							)
						}
				)
			}
		}

		val agreeStyle = TextStyle(color = P.secondary, fontSize = 11.sp, letterSpacing = 0.4.sp)
		val linkStyle = SpanStyle(color = P.onSurface, textDecoration = TextDecoration.Underline)
		val agreeText = buildAnnotatedString {
			append("\u7ee7\u7eed\u5373\u4ee3\u8868\u4f60\u5df2\u9605\u8bfb\u5e76\u540c\u610f")
			withStyle(linkStyle) {
				// The span is tagged "agreement" with the item "user". The click handler reads the
				// item back to choose the page to open.
				pushStringAnnotation("agreement", "user")
				append("\u300a\u7528\u6237\u534f\u8bae\u300b")
				pop()
			}
			append("\u4e0e")
			withStyle(linkStyle) {
				// The second link is tagged "agreement" with the item "privacy".
				pushStringAnnotation("agreement", "privacy")
				append("\u300a\u9690\u79c1\u653f\u7b56\u300b")
				pop()
			}
		}
		// 协议提示仅在第 2 页可见
		Box(
			Modifier
				.align(Alignment.BottomCenter)
				.fillMaxWidth()
				.padding(horizontal = 16.dp)
				.padding(bottom = 52.dp)
				.graphicsLayer { alpha = if (page.intValue == 1) 1f else 0f },
			contentAlignment = Alignment.Center,
		) {
			ClickableText(
				text = agreeText,
				style = agreeStyle,
				onClick = { offset ->
					val range = agreeText.getStringAnnotations("agreement", offset, offset).firstOrNull()
					if (range != null) {
						openAgreementPage(ctx, range.item)
					}
				},
			)
		}

		// 未授权的歌词页、未选目录的文件夹页隐藏并禁用按钮
		val blocked = (page.intValue == 2 && !permGranted.value) || (page.intValue == 3 && pickedCount == 0)
		val isLast = page.intValue == 4
		// On the last page the button widens from 136 dp to 337 dp and drops from 82 dp to 46 dp
		// above the bottom.
		val btnWidth by animateDpAsState(
			if (isLast) 337.dp else 136.dp,
			tween(durationMillis = 380, easing = EaseOut),
			label = "btnw",
		)
		val btnBottom by animateDpAsState(
			if (isLast) 46.dp else 82.dp,
			tween(durationMillis = 380, easing = EaseOut),
			label = "btnb",
		)
		Box(
			Modifier
				.align(Alignment.BottomCenter)
				.padding(bottom = btnBottom)
				.width(btnWidth)
				.onGloballyPositioned { btnRect = it.boundsInWindow() }
				.graphicsLayer {
					alpha = if (blocked) 0f else 1f
					// A blocked button is invisible and shifted 10 px down.
					translationY = if (blocked) 10f else 0f
				}
				.clip(CircleShape)
				.background(P.onSurface)
				.clickable(enabled = !blocked) {
					if (isLast) {
						onEnter(btnRect)
					} else {
						// Non-last pages advance through `go`, which still applies its gates.
						go(
							pickedCount, scope, page, permGranted, anchor, screenWidthPx, settle,
							flyFrom, flyTo, anchorHidden, landHidden, flyP, slotLanded, p1Drawn, page.intValue + 1
						)
					}
				},
			contentAlignment = Alignment.Center,
		) {
			SwapLabel(
				when (page.intValue) {
					1 -> "\u7ee7\u7eed"
					4 -> "\u8fdb\u5165\u6211\u7684\u97f3\u4e50\u7a7a\u95f4"
					else -> "\u4e0b\u4e00\u6b65"
				},
				if (isLast) 16 else 15,
			)
		}

		// 目录选择面板：切换已扫描到的目录，或新增文件夹
		MvSheet({ showSheet = false }, showSheet) {
			// Tapping a row toggles that folder in the selection and leaves the all-folders flag
			// as it is.
			allDirs.forEach { (path, count) ->
				val picked = path in pickedDirs.value
				Row(
					Modifier
						.fillMaxWidth()
						.clickable {
							applyDirs(
								noDirs, pickedDirs, noDirs.value,
								if (picked) pickedDirs.value - path else pickedDirs.value + path
							)
						}
						.padding(horizontal = 20.dp, vertical = 12.dp)
				) {
					BasicText(
						path,
						Modifier.weight(1f),
						style = TextStyle(color = if (picked) P.onSurface else P.secondary, fontSize = 14.sp),
					)
					BasicText(count.toString(), style = TextStyle(color = P.secondary, fontSize = 12.sp))
				}
			}
			Box(
				Modifier
					.fillMaxWidth()
					.clickable {
						// Closes the sheet before launching the tree picker. The picked folder is
						// handled by treeLauncher's callback.
						showSheet = false
						treeLauncher.launch(null)
					}
					.padding(vertical = 14.dp),
				contentAlignment = Alignment.Center,
			) {
				BasicText("+", style = TextStyle(color = P.onSurface, fontSize = 16.sp))
			}
		}
	}
}

/** True when the anchor matches either hidden anchor, or is anchor 1 while the flag is off. */
private fun OnboardingScreenAnchorHiddenAt(
    anchorA: MutableState<Int?>,
    anchorB: MutableState<Int?>,
    flag: MutableState<Boolean>,
    anchor: Int,
): Boolean {
    val valueA = anchorA.value
    // Worked cases: anchor 2 while anchorA is 2 is hidden. Anchor 0 with both markers null is
    // shown. Anchor 1 with both markers null is hidden until the flag becomes true.
    if (valueA == null || valueA != anchor) {
        val valueB = anchorB.value
        if ((valueB == null || valueB != anchor) && (anchor != 1 || flag.value)) {
            return false
        }
    }
    return true
}


