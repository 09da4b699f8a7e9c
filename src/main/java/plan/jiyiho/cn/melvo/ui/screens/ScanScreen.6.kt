package plan.jiyiho.cn.melvo.ui.screens

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.MusicLibrary
import plan.jiyiho.cn.melvo.ui.components.IconBtn
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvText

/** 扫描后的状态: 换歌手 / 范围选择 / 已完成 (OK). */
enum class ScanKind { NEW_ARTIST, RANGE, OK }

/** 毛玻璃卡片: 浅色模式下模糊并去饱和 22%. */
fun Modifier.glassCard(shape: androidx.compose.ui.graphics.Shape, isDark: Boolean): Modifier {
    // RenderEffect.createBlurEffect needs API 31, so older devices return the modifier unchanged,
    // without the shape clip or the scale either.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return this // < API 31 不做模糊, 保持原样
    return this.graphicsLayer {
        this.shape = shape
        clip = true
        if (!isDark) {
            // This blurs only what this layer draws itself, so in light mode the card's own
            // content is blurred, not the screen behind it.
            renderEffect = android.graphics.RenderEffect
                .createBlurEffect(22f, 22f, android.graphics.Shader.TileMode.CLAMP)
                .asComposeRenderEffect()
            // 前景 SaturationMatrix, 去饱和 22%
            val sat = 0.78f
            // The weights 0.213/0.715/0.072 sum to 1, so each row sums to 1 and greys stay grey.
            // With sat = 0.78, sr ≈ 0.047, sg ≈ 0.157 and sb ≈ 0.016, giving a red row of 0.827,
            // 0.157, 0.016.
            val sr = 0.213f * (1 - sat); val sg = 0.715f * (1 - sat); val sb = 0.072f * (1 - sat)
            // The scale is set in both branches so light and dark cards draw at the same size. A
            // graphicsLayer scale enlarges the drawing around its centre without changing the
            // layout size.
            scaleX = 1.06f
            scaleY = 1.06f
            colorFilter = androidx.compose.ui.graphics.ColorFilter.colorMatrix(
                androidx.compose.ui.graphics.ColorMatrix(floatArrayOf(
                    sr + sat, sg, sb, 0f, 0.001f,
                    sr, sg + sat, sb, 0f, 0.001f,
                    sr, sg, sb + sat, 0f, 0.001f,
                    0f, 0f, 0f, 1f, 0f
                ))
            )
        } else {
            scaleX = 1.06f
            scaleY = 1.06f
        }
    }
}

/** 歌手头像去饱和 22% 显示; 没有头像时显示圆形占位. */
@Composable
private fun DesaturatedAvatar(artistName: String, sizeDp: Int) {
    val context = LocalContext.current
    val artwork = remember(artistName) { MusicLibrary.artistArtwork(context, artistName) }
    // The placeholder circle appears only when there is no artwork. If artwork exists but the
    // thumb decodes to null, nothing is drawn.
    if (artwork == null) {
        Box(Modifier.size(sizeDp.dp).background(LocalMelvoPalette.current.imagePlaceholder, CircleShape))
        return
    }
    // The thumb is decoded at three times sizeDp, so 40 gives 120. It is cached by artist name
    // only, so a change of sizeDp alone reuses the old bitmap.
    val bmp = remember(artistName) { MusicLibrary.artistThumb(context, artistName, sizeDp * 3) }
    android.util.Log.d("MelvoDetect", "DesaturatedAvatar render artist='$artistName' decodedNull=${bmp == null}")
    if (artwork != null) {
        if (bmp != null) {
            AsyncImage(
                model = bmp,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(sizeDp.dp)
                    .clip(CircleShape)
                    .graphicsLayer {
                        // This uses the same 22% desaturation matrix as glassCard, applied on top
                        // of the circular clip.
                        val sat = 0.78f
                        val sr = 0.213f * (1 - sat); val sg = 0.715f * (1 - sat); val sb = 0.072f * (1 - sat)
                        colorFilter = androidx.compose.ui.graphics.ColorFilter.colorMatrix(
                            androidx.compose.ui.graphics.ColorMatrix(floatArrayOf(
                                sr + sat, sg, sb, 0f, 0.001f,
                                sr, sg + sat, sb, 0f, 0.001f,
                                sr, sg, sb + sat, 0f, 0.001f,
                                0f, 0f, 0f, 1f, 0f
                            ))
                        )
                    }
            )
        }
    }
}

@Composable
fun ScanHelpScreen(onBack: () -> Unit, onFilters: () -> Unit) {
    val state by MelvoStore.state.collectAsState()
    var diag by remember { mutableStateOf<MusicLibrary.Diag?>(null) }
    var excludedCount by remember { mutableStateOf(0) }
    val palette = LocalMelvoPalette.current
    val context = LocalContext.current
    BackHandler { onBack() }
    // This runs once each time the screen enters composition. Until it finishes, diag is null and
    // those rows show "…".
    LaunchedEffect(Unit) {
        diag = MusicLibrary.diagnostics(context)
        excludedCount = MelvoStore.excludedDirs().size
    }
    // This is re-read on every recomposition, so the row follows a permission granted while the
    // screen is shown.
    val hasAudioPermission = androidx.core.content.ContextCompat.checkSelfPermission(
        context,
        android.Manifest.permission.READ_MEDIA_AUDIO
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED

    Column(Modifier.fillMaxSize().background(palette.background).windowInsetsPadding(WindowInsets.statusBars)) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp)) {
            IconBtn(Icons.Outlined.KeyboardArrowLeft, palette.onSurface, onBack, Modifier.align(Alignment.CenterStart))
            Text("歌曲扫描不到", Modifier.align(Alignment.Center), color = palette.onSurface, style = MvText.title)
        }
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(horizontal = Dim.margin).padding(top = 10.dp, bottom = Dim.gapLg)
        ) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(Dim.cardRadius)).background(palette.surface)
                    .border(1.dp, palette.divider, RoundedCornerShape(Dim.cardRadius)).padding(horizontal = Dim.gap)
            ) {
                // Only this row uses highlight, and its value turns accent-coloured only when the
                // permission is granted.
                DiagRow("存储权限", if (hasAudioPermission) "已允许" else "未允许", hasAudioPermission)
                Hair()
                DiagRow("系统收录音频", diag?.let { "${it.systemIndexed} 首" } ?: "…")
                Hair()
                DiagRow("MELVO 识别", "${state.songs.size} 首")
                Hair()
                // Both this row and the excluded-dirs row open the same filters screen.
                DiagRow("被过滤规则挡掉", diag?.let { "${it.filtered} 首" } ?: "…", tappable = true, onClick = onFilters)
                Hair()
                DiagRow("加密音频（ncm / kgm / qmc 等）", diag?.let { "${it.encrypted} 个" } ?: "…")
                Hair()
                DiagRow("未被系统收录", diag?.let { "${it.unindexed} 个" } ?: "…")
                Hair()
                DiagRow("排除目录", "$excludedCount 个", tappable = true, onClick = onFilters)
            }
            androidx.compose.foundation.layout.Spacer(Modifier.height(14.dp))
            Box(
                Modifier.fillMaxWidth().height(52.dp).clip(CircleShape).background(palette.surface)
                    .border(1.dp, palette.divider, CircleShape).clickable {
                        // This starts the refresh and then leaves the screen straight away, so the
                        // counts here are not updated in place.
                        MelvoStore.refreshAsync(context); onBack()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text("重新扫描", color = palette.onSurface, style = MvText.itemActive)
            }
        }
    }
}

@Composable
private fun Hair() {
    // The line follows the system dark setting, not the app palette. It is a 12% blend from the
    // base colour toward its opposite, so in light mode it is white moved 12% toward black.
    androidx.compose.foundation.layout.Box(
        androidx.compose.ui.Modifier.fillMaxWidth().height(1.dp).background(
            androidx.compose.ui.graphics.lerp(
                androidx.compose.foundation.isSystemInDarkTheme().let { if (it) Color.Black else Color.White },
                androidx.compose.foundation.isSystemInDarkTheme().let { if (it) Color.White else Color.Black },
                0.12f
            )
        )
    )
}

@Composable
private fun DiagRow(label: String, value: String, highlight: Boolean = false, tappable: Boolean = false, onClick: (() -> Unit)? = null) {
    val palette = LocalMelvoPalette.current
    // A row is clickable only when tappable is true and onClick is given. With tappable alone it
    // still gets the accent label and arrow, but taps do nothing.
    val rowModifier = if (tappable && onClick != null) {
        androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable { onClick() }
    } else {
        androidx.compose.ui.Modifier
            .fillMaxWidth()
            .height(48.dp)
    }
    Row(rowModifier, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            Modifier.weight(1f),
            color = if (tappable) palette.accent else palette.onSurface,
            style = MvText.itemActive
        )
        Text(
            value,
            color = if (highlight) palette.accent else palette.onMuted,
            style = MvText.hint,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        if (tappable) {
            Icon(
                Icons.Outlined.KeyboardArrowRight,
                null,
                tint = palette.accent,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
