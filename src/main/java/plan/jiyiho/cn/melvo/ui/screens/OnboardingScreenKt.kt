package plan.jiyiho.cn.melvo.ui.screens

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.data.MelvoStore
import plan.jiyiho.cn.melvo.data.MusicLibrary
import plan.jiyiho.cn.melvo.ui.components.MvSheet
import plan.jiyiho.cn.melvo.ui.components.openAgreementPage
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette

private val EaseOut = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
/**
 * The 1.4 control point lets the curve overshoot before settling, which gives the dot its bounce.
 */
private val SpringEase = CubicBezierEasing(0.34f, 1.4f, 0.64f, 1f)

@Composable
fun OnboardingScreen(onEnter: (Rect?) -> Unit) {
	val P = LocalMelvoPalette.current
	val ctx = LocalContext.current
	val scope = rememberCoroutineScope()
	val state by MelvoStore.state.collectAsState()

	val density = LocalDensity.current
	val screenWidthPx = with(density) { LocalConfiguration.current.screenWidthDp.dp.toPx() }

	// 各页及徽章的锚点位置，供页间飞行过渡使用
	val anchor = remember { AnchorCtx() }

	val page = remember { mutableIntStateOf(0) }

	// 横向拖拽累计的像素量；settle 是 5 屏共同的水平位移
	var dragX by remember { mutableFloatStateOf(0f) }
	// Shared horizontal offset in pixels. At rest it equals -page * screen width.
	val settle = remember { Animatable(0f) }

	// From API 33, audio read access is its own permission instead of READ_EXTERNAL_STORAGE.
	val permGranted = mutableStateOf(
		if (Build.VERSION.SDK_INT >= 33)
			ctx.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
		else
			ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
	)
	val permLauncher = rememberLauncherForActivityResult(
		ActivityResultContracts.RequestPermission()
	) { granted -> permGranted.value = granted }

	val noDirs = remember { mutableStateOf(MelvoStore.scanDirs().isEmpty()) }
	val pickedDirs = remember { mutableStateOf(MelvoStore.scanDirs()) }
	// An empty stored list counts as one pick, so the folder page is not blocked. noDirs true with
	// no picked paths gives 1; noDirs false with no paths gives 0, which hides the button.
	val pickedCount = (if (noDirs.value) 1 else 0) + pickedDirs.value.size

	var showSheet by remember { mutableStateOf(false) }
	var allDirs by remember { mutableStateOf(emptyList<Pair<String, Int>>()) }
	var btnRect by remember { mutableStateOf<Rect?>(null) }

	// 进入文件夹页且尚未列出目录时，扫描设备上的音乐目录
	LaunchedEffect(page.intValue) {
		// This runs only on page 3 and only while nothing has been listed, so a non-empty result
		// is never refreshed here.
		if (page.intValue != 3 || allDirs.isNotEmpty()) return@LaunchedEffect
		MusicLibrary.primeMediaStore(ctx, MelvoStore.scanDirs())
		// A failed listing becomes an empty list. The sheet then shows only the add row, and the
		// scan runs again on the next visit to page 3.
		allDirs = runCatching { MusicLibrary.allMusicDirs(ctx) }.getOrDefault(emptyList())
		MelvoStore.refreshAsync(ctx)
	}

	// 文件夹选择：OPEN_DOCUMENT_TREE（Storage Access Framework）。
	val treeLauncher = rememberLauncherForActivityResult(
		ActivityResultContracts.OpenDocumentTree()
	) { uri: Uri? ->
		if (uri != null) {
			// A failure to persist the grant is ignored. The path is still added below.
			try {
				ctx.contentResolver.takePersistableUriPermission(
					uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
				)
			} catch (_: Throwable) {}
			val path = treeUriToPath(uri)
			// A path that cannot be resolved, or is already picked, is dropped.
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
	val flyP = remember { Animatable(0f) }
	val p1Drawn = remember { mutableStateOf(false) }

	// 松手时按拖拽距离决定前进、后退或回弹到当前页
	val threshold = 60f
	// pickedCount is a plain Int captured by the handler, so it is a key here. A change restarts
	// the detector, and go then receives the current count.
	val dragModifier = Modifier.pointerInput(page.intValue, permGranted.value, pickedCount) {
		// Forward drags on the gated pages (lyrics without permission, folders) and drags past
		// either end add only 35% of the finger movement. A 20px pull left on page 3 adds 7 to
		// dragX.
		detectHorizontalDragGestures(
			onDragStart = {
				dragX = 0f
			},
			onDragEnd = {
				val from = page.intValue
				var to = page.intValue
				if (dragX < -threshold) {
					// Page indices are clamped to 0..4 whatever the drag distance.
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
						// No page change, so spring back to the resting offset of the current
						// page.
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
							// Page i sits at i * width plus the shared settle offset. With width
							// 1080 and settle -2160 (page 2), page 2 lands at 0 and page 3 at
							// 1080. The extra -5% of dragX adds parallax on top of the drag that
							// settle already carries.
							translationX = i * screenWidthPx + settle.value - dragX * 0.05f
						}
				) {
					val active = page.intValue == i
					val pageModifier = anchorModifier(i, anchor, anchorHiddenAt(anchorHidden, landHidden, slotLanded, i))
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
								val dirs = pickedDirs.value
								// Rewrites the same list but forces noDirs to false.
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
				val shift = from * screenWidthPx + settle.value
				// Start and end boxes are in page-local terms, so the start gets the from-page
				// offset plus settle added. With from 1, width 1080 and settle -1080, the shift is
				// 0. Only x is shifted, because pages move horizontally only.
				val x = a.left + shift + (b.left - (a.left + shift)) * p
				val y = a.top + (b.top - a.top) * p
				val w = a.width + (b.width - a.width) * p
				val h = a.height + (b.height - a.height) * p
				// Pixel sizes are turned back into dp. For example, 300px at density 3 gives
				// 100dp.
				Box(
					Modifier
						.offset { IntOffset(x.roundToInt(), y.roundToInt()) }
						.size((w / density.density).dp, (h / density.density).dp)
				) {
					// The two alphas always sum to 1, crossfading from the source form to the
					// target form as p goes from 0 to 1.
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
				// The tag is "agreement" and the item selects the page. A tap outside both spans
				// finds no annotation and does nothing.
				pushStringAnnotation("agreement", "user")
				append("\u300a\u7528\u6237\u534f\u8bae\u300b")
				pop()
			}
			append("\u4e0e")
			withStyle(linkStyle) {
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
					// A blocked button is made invisible, nudged down 10px, and disabled by
					// clickable(enabled) below.
					alpha = if (blocked) 0f else 1f
					translationY = if (blocked) 10f else 0f
				}
				.clip(CircleShape)
				.background(P.onSurface)
				.clickable(enabled = !blocked) {
					if (isLast) {
						// btnRect is in window coordinates and stays null until the button has
						// been laid out once.
						onEnter(btnRect)
					} else {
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
			allDirs.forEach { (path, count) ->
				val picked = path in pickedDirs.value
				Row(
					Modifier
						.fillMaxWidth()
						.clickable {
							// Toggling a path keeps the current noDirs flag unchanged.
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
						// The sheet is closed before the folder picker opens. A null input gives
						// the picker no starting folder.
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
