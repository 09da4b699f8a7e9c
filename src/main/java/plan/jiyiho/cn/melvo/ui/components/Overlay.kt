/*
 * Draws the app's overlays: a centred dialog, a bottom sheet, a single-choice sheet, a full-width
 * action row and a dropdown menu anchored to a rectangle. MvDialog and MvSheet are hosts that take
 * a column-scoped content slot. MvDialogTitle, MvDialogBody and MvDialogButtons fill the dialog's
 * column, and MvInputDialog is built from them, while MvChoiceSheet fills an MvSheet. MvDialog,
 * MvSheet and MvDropdownMenu keep a mounted flag next to an animation or sheet state, so callers
 * hide an overlay by flipping open or expanded and it stays composed until its exit finishes. Menu
 * rows, action rows and danger buttons take their error colour from the shared
 * MaterialThemeErrorShade.
 */
package plan.jiyiho.cn.melvo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.LocalMelvoPalette
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import plan.jiyiho.cn.melvo.ui.theme.MvText
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.graphics.Color
import androidx.compose.material3.LocalTextStyle
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import plan.jiyiho.cn.melvo.ui.theme.MvMotion
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.vector.ImageVector

// Dialog with a scrim that fades in and a card that grows from 0.96 to 1.
// The platform default width is off; the dim layer and card layout are
// drawn here.
@Composable
fun MvDialog(
    onDismissRequest: () -> Unit,
    open: Boolean = true,
    modifier: Modifier = Modifier,
    maxWidth: Dp = 320.dp,
    dismissOnBackPress: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalMelvoPalette.current
    // mounted and progress both start from open, so a dialog first composed with open = true
    // appears at full scale with no enter animation, because animateTo(1f) then has nothing to do.
    var mounted by remember { mutableStateOf(open) }
    val progress = remember { Animatable(if (open) 1f else 0f) }
    val scope = rememberCoroutineScope()

    // The animations run in the composable's scope, not the effect's, so a change of open does not
    // cancel them; a new animateTo on the same Animatable interrupts the one already running.
    LaunchedEffect(open) {
        if (open) {
            mounted = true
            scope.launch { progress.animateTo(1f) }
        } else if (mounted) {
            // Keep the dialog mounted until the exit animation has finished.
            scope.launch {
                // If the dialog reopens during the exit, the animateTo(1f) above cancels this
                // animation, so the next line is skipped and mounted stays true.
                progress.animateTo(0f)
                mounted = false
            }
        }
    }

    // Returning here removes the Dialog window itself, not just its content.
    if (!mounted) return

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Scrim: the outside area. Fades in with the dialog; a tap on it
        // dismisses the dialog.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = progress.value }
                .background(palette.scrim)
                .pointerInput(Unit) { detectTapGestures { onDismissRequest() } },
            contentAlignment = Alignment.Center,
        ) {
            // Card: scales 0.96 → 1 and slides up into place.
            Column(
                modifier = modifier
                    .graphicsLayer {
                        // At progress 0 the card is scaled to 0.96 and sits 12dp low; at 0.5 it is
                        // at 0.98 and 6dp low; at 1 it is at full size and in place.
                        val s = 0.96f + 0.04f * progress.value
                        scaleX = s
                        scaleY = s
                        translationY = 12.dp.toPx() * (1f - progress.value)
                    }
                    .width(maxWidth)
                    .clip(RoundedCornerShape(Dim.sheetRadius))
                    .background(palette.surface)
                    // 吞掉落到对话框卡片上的触摸，避免穿透到背后的按钮
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(Dim.gap),
                verticalArrangement = Arrangement.spacedBy(Dim.gapSm),
            ) {
                content()
            }
        }
    }
}

/**
 * Title line styled for the column inside MvDialog.
 */
@Composable
fun MvDialogTitle(text: String) {
    val p = LocalMelvoPalette.current
    Text(text = text, style = MvText.title, color = p.onSurface)
}

/**
 * Body text with a fixed 18sp line height in the secondary colour.
 */
@Composable
fun MvDialogBody(text: String) {
    val p = LocalMelvoPalette.current
    Text(text = text, lineHeight = 18.sp, style = MvText.meta, color = p.secondary)
}

// Lays out the cancel and confirm buttons of a dialog and wires each one to its tap handler.
// The cancel button is shown only when both a handler and a label are given; the confirm
// button reacts to taps only while it is enabled.
@Composable
fun MvDialogButtons(
    confirmText: String = "确定", cancelText: String? = "取消", showCancel: Boolean = false,
    confirmEnabled: Boolean = true,
    onConfirm: () -> Unit, onCancel: (() -> Unit)? = null,
    danger: Boolean = false, // 确认键用错误色（删除、清空）
) {
    val p = LocalMelvoPalette.current
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(Dim.gapSm),
        verticalAlignment = Alignment.Top
    ) {
        // When there is no cancel button, the confirm box is the only weighted child and fills the
        // whole row.
        if (onCancel != null && cancelText != null) {
            Box(
                Modifier.weight(1f).height(Dim.btn).clip(RoundedCornerShape(12.dp)).background(p.divider)
                    .pointerInput(Unit) { detectTapGestures { onCancel() } },
                contentAlignment = Alignment.Center) { Text(cancelText, color = p.onSurface, style = MvText.button) }
        }
        Box(
            Modifier.weight(1f).height(Dim.btn).clip(RoundedCornerShape(12.dp))
                .background(if (!confirmEnabled) p.divider else if (danger) MaterialThemeErrorShade(p.isDark) else p.onSurface)
                .then(if (confirmEnabled) Modifier.pointerInput(Unit) { detectTapGestures { onConfirm() } } else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // The fixed dark colour is used only on dark palettes for non-danger buttons; every
            // other case, disabled included, gets white text.
            Text(confirmText, color = if (p.isDark && !danger) Color(0xFF171917) else Color.White, style = MvText.button)
        }
    }
}

// A dialog with a title, a single text field with a placeholder, optional extra
// content under the field, and confirm and dismiss buttons.
@Composable
fun MvInputDialog(
    title: String,
    initial: String = "",
    placeholder: String = "",
    onDismiss: () -> Unit,
    open: Boolean = true,

    // Optional extra UI under the input
    content: (@Composable ColumnScope.() -> Unit)? = null,
    onConfirm: (String) -> Unit
) {
    val p = LocalMelvoPalette.current
    // The text is seeded from initial only when first remembered; later values of initial are read
    // only by the reset below.
    var text by remember { mutableStateOf(initial) }

    // Reset text each time the dialog opens
    LaunchedEffect(open) {
        // Keyed on open, so a new initial passed while the dialog is already open is not applied
        // until the next open.
        if (open) text = initial
    }

    MvDialog(onDismiss, open) {
        MvDialogTitle(title)

        // Field wrapper holding the placeholder and the text input
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(p.background)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The placeholder shares the Box with the field and is drawn beneath it, showing only
            // while the field is empty.
            if (text.isEmpty() && placeholder.isNotEmpty()) {
                Text(
                    text = placeholder,
                    color = p.secondary,
                    style = MvText.item
                )
            }

            // Simple text field
            val baseTextStyle = LocalTextStyle.current.merge(MvText.item)
            // The field fills the box's width, so it lies over the placeholder text.
            androidx.compose.foundation.text.BasicTextField(
                value = text,
                onValueChange = { text = it },
                textStyle = baseTextStyle.merge(TextStyle(color = p.onSurface)),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                cursorBrush = SolidColor(p.accent)
            )
        }

        // Any extra controls supplied by the caller
        content?.invoke(this)

        // Whitespace-only input such as "   " keeps confirm disabled; for " a " the caller
        // receives "a".
        val enabled = text.isNotBlank()
        // Default labels are used; because cancelText keeps its non-null default and onDismiss is
        // passed as onCancel, the cancel button is always shown.
        MvDialogButtons(
            confirmEnabled = enabled,
            onConfirm = { onConfirm(text.trim()) },
            onCancel = onDismiss
        )
    }
}

/** Modal bottom sheet with a drag handle and a content slot. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MvSheet(
    onDismiss: () -> Unit,
    open: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = LocalMelvoPalette.current
    // Skipping the partial state makes show() go straight to fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keep the sheet in composition until its exit animation has finished.
    var mounted by remember { mutableStateOf(open) }
    LaunchedEffect(open) {
        if (open) {
            mounted = true
            // Any exception from show() is caught and dropped, so an interrupted show does not end
            // the effect with an error.
            runCatching { sheetState.show() }
        } else if (mounted) {
            // Hide the sheet, wait until it reports Hidden, then render nothing.
            launch { sheetState.hide() }
            // Suspends until the sheet reports Hidden, then lets the next line drop the sheet from
            // composition.
            snapshotFlow { sheetState.currentValue }.first { it == SheetValue.Hidden }
            mounted = false
        }
    }
    if (!mounted) return

    // Only the top corners are rounded; the sheet meets the bottom edge square.
    val shape = RoundedCornerShape(topStart = Dim.sheetRadius, topEnd = Dim.sheetRadius)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = shape,
        containerColor = c.surface,
        tonalElevation = 0.dp,
        scrimColor = c.scrim,
        dragHandle = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The handle is a 32 by 4dp pill in the divider colour, centred in a full-width
                // strip.
                Box(
                    Modifier
                        .width(32.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(c.divider),
                )
            }
        },
    ) {
        // The content is inset horizontally by Dim.margin, while the sheet's background still
        // spans the full width.
        Column(
            modifier = Modifier.padding(horizontal = Dim.margin),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

/**
 * Action row: a full-width tappable strip with a soft pressed wash.
 * Quiet: no card, no border, just a calm inset behind a clean label.
 */
@Composable
fun MvActionRow(
    label: String,
    isError: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val p = LocalMelvoPalette.current
    // The same interaction source feeds clickable and the pressed state, so the press wash below
    // replaces the ripple that indication = null turns off.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // While the row is pressed and enabled, its background fades to the divider colour at 55%
    // alpha over 160ms; otherwise it fades back to transparent.
    val bg by animateColorAsState(
        if (pressed && enabled) p.divider.copy(alpha = 0.55f) else Color.Transparent,
        tween(durationMillis = 160, easing = MvMotion.standard),
        label = "rowPressBg",
    )
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(bg)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            label,
            style = MvText.item,
            color =
                when {
                    // Disabled is checked first, so a disabled error row is shown dimmed, not in
                    // the error colour.
                    !enabled -> p.secondary.copy(alpha = 0.5f)
                    isError -> MaterialThemeErrorShade(p.isDark)
                    else -> p.onSurface
                },
        )
    }
}

/**
 * Sheet-hosted single-choice list. Each option is a full-width row with a checkmark on
 * the selected one.
 */
@Composable
fun MvChoiceSheet(
    title: String,
    options: List<String>,
    selected: Int?,
    onDismiss: () -> Unit,
    visible: Boolean = true,
    onPick: (Int) -> Unit,
) {
    val p = LocalMelvoPalette.current
    // visible is passed through as the sheet's open flag, so hiding the choice sheet uses
    // MvSheet's exit wait.
    MvSheet(onDismiss = onDismiss, open = visible) {
        Text(
            title,
            style = MvText.section,
            color = p.secondary,
            modifier = Modifier.padding(bottom = 6.dp, top = Dim.gap),
        )
        // onPick receives the index into options; the sheet does not close itself, so the caller
        // decides whether to dismiss.
        options.forEachIndexed { i, o ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .pointerInput(Unit) { detectTapGestures(onTap = { onPick(i) }) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    o,
                    style = MvText.item,
                    color = p.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // A null selected, or an index outside options, shows no checkmark.
                if (selected == i) {
                    Icon(
                        Icons.Outlined.Check,
                        null,
                        tint = p.accent,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
        // Bottom spacing after the last option.
        Spacer(Modifier.height(Dim.gap))
    }
}

/** Error tint for labels, lighter on dark palettes. */
@Composable
private fun MaterialThemeErrorShade(dark: Boolean): Color =
    Color(if (dark) 0xFFC97A6D else 0xFFB3564B)

/**
 * Dropdown menu shown in a popup next to [anchor], animating in and out.
 * When [content] is given, it is drawn behind the menu's translucent surface.
 */
@Composable
fun MvDropdownMenu(
    anchor: Rect?,
    expanded: Boolean,
    onDismiss: () -> Unit,
    items: List<MvMenuItem>,
    onItemClick: (Int) -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    val p = LocalMelvoPalette.current
    val density = LocalDensity.current
    // As in MvDialog, a menu composed already expanded starts at progress 1 with no enter
    // animation.
    var mounted by remember { mutableStateOf(expanded) }
    val prog = remember { Animatable(if (expanded) 1f else 0f) }

    // The animations run in this effect's own coroutine, so a change of expanded cancels the
    // running one; reopening during the exit therefore skips mounted = false.
    LaunchedEffect(expanded) {
        if (expanded) {
            mounted = true
            // A damping ratio below 1 lets the spring overshoot past 1 before it settles, which is
            // why the popup clamps progress before use.
            prog.animateTo(1f, spring(dampingRatio = 0.72f, stiffness = 700f, visibilityThreshold = 0.001f))
        } else if (mounted) {
            prog.animateTo(0f, tween(180, easing = MvMotion.exit))
            mounted = false
        }
    }

    // With no anchor nothing is drawn, even while expanded.
    if (!mounted || anchor == null) return

    val shape = RoundedCornerShape(14.dp)
    val positionProvider = object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect,
            windowSize: IntSize,
            layoutDirection: LayoutDirection,
            popupContentSize: IntSize,
        ): IntOffset {
            val margin = with(density) { 12.dp.toPx() }
            val gap = with(density) { 6.dp.toPx() }
            // anchor's pixel values are compared directly with windowSize, and anchorBounds is not
            // used. The menu's right edge lines up with the anchor's right edge, kept at least
            // 12dp from both window edges. Taking 1dp as 1px in a 1080-wide window with a 200-wide
            // popup, anchor.right 1000 gives x 800, while anchor.right 100 gives −100, which is
            // raised to 12. The upper bound is held at margin or above so coerceIn never gets a
            // range whose maximum is below its minimum.
            val x = (anchor.right - popupContentSize.width)
                .coerceIn(
                    margin,
                    (windowSize.width - margin - popupContentSize.width).coerceAtLeast(margin),
                )
            val below = anchor.bottom + gap
            // Flip above the anchor when there is no room below it.
            val y = if (below + popupContentSize.height > windowSize.height - margin) {
                anchor.top - gap - popupContentSize.height
            } else {
                below
            }.coerceAtLeast(margin)
            return IntOffset(x.roundToInt(), y.roundToInt())
        }
    }
    // A focusable popup receives key events such as back, which reach onDismissRequest.
    val properties = PopupProperties(focusable = true)

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = properties,
    ) {
        // Clamping stops the spring's overshoot from pushing alpha or scale past 1.
        val progress = prog.value.coerceIn(0f, 1f)
        val menuBorder = if (p.isDark) Color.White.copy(alpha = 0.17f) else p.divider
        Box(
            modifier = Modifier
                .width(IntrinsicSize.Max)
                .widthIn(min = 192.dp, max = 300.dp)
                .graphicsLayer {
                    alpha = progress
                    val scale = 0.92f + 0.08f * progress
                    scaleX = scale
                    scaleY = scale
                    // The menu scales from its top-right corner, the corner that was lined up with
                    // the anchor's right edge.
                    transformOrigin = TransformOrigin(1f, 0f)
                }
                .clip(shape),
        ) {
            // Draw the caller's content behind the translucent surface.
            if (content != null) {
                Box(Modifier.matchParentSize()) { content() }
            }
            // With content behind it, the surface is drawn at 55% alpha so the content shows
            // through; without content it is opaque.
            Box(
                Modifier
                    .matchParentSize()
                    .background(p.surface.copy(alpha = if (content == null) 1f else 0.55f)),
            )
            // A white-to-transparent vertical gradient lies over the surface as the top layer
            // under the rows.
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.14f),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )

            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, menuBorder, shape)
                    .padding(vertical = 5.dp),
            ) {
                items.forEachIndexed { i, item ->
                    if (item.separatorBefore) {
                        HorizontalDivider(Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = p.divider)
                    }
                    // Rows fade in one after another.
                    val rowAlpha = ((prog.value - 0.18f - i * 0.07f) / 0.45f).coerceIn(0f, 1f)
                    // Row i reaches full opacity once prog is 0.63 + 0.07·i (row 0 at 0.63, row 2
                    // at 0.77), so rows appear top to bottom, and on exit the later rows fade
                    // first. onItemClick receives the index, and the menu does not dismiss itself.
                    MvMenuRow(item, rowAlpha) { onItemClick(i) }
                }
            }
        }
    }
}

/** 菜单行 (Menu row): 44 高, 按下时 divider 底色; 禁用项半透明, destructive 项用错误色, 选中项带勾. */
@Composable
private fun MvMenuRow(item: MvMenuItem, rowAlpha: Float, onClick: () -> Unit) {
    val p = LocalMelvoPalette.current
    // The press wash works as in MvActionRow: pressed state comes from the clickable's own
    // interaction source, and the ripple is turned off.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val bg by animateColorAsState(
        if (pressed && item.enabled) p.divider.copy(alpha = 0.55f) else Color.Transparent,
        tween(160, easing = MvMotion.standard),
        label = "menuRowPress",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .height(44.dp)
            .graphicsLayer { alpha = rowAlpha }
            .padding(horizontal = 6.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = item.enabled,
                onClick = onClick,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Spacer(Modifier.width(6.dp))
        // Without an icon, the label starts right after the 6dp lead spacer.
        if (item.icon != null) {
            Icon(item.icon, null, Modifier.size(16.dp), tint = p.secondary)
            Spacer(Modifier.width(10.dp))
        }
        Text(
            item.label,
            Modifier.weight(1f),
            color = when {
                // As in MvActionRow, disabled beats destructive when the colour is chosen.
                !item.enabled -> p.secondary.copy(alpha = 0.5f)
                item.destructive -> MaterialThemeErrorShade(p.isDark)
                else -> p.onSurface
            },
            maxLines = 1,
            style = MvText.item,
        )
        Spacer(Modifier.width(10.dp))
        // The checkmark is placed after a fixed 10dp gap and before the 6dp end spacer.
        if (item.checked) {
            Icon(Icons.Outlined.Check, null, Modifier.size(16.dp), tint = p.accent)
        }
        Spacer(Modifier.width(6.dp))
    }
}
