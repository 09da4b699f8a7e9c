/*
 * Holds private helpers for the onboarding screen: two step handlers that forward a long list of
 * shared states to OnboardingScreenGo, and the body of a folder-selection sheet. Both step
 * handlers pass the same states through unchanged, so they act on whatever the caller holds. The
 * sheet lists an "all folders" row, one row for each entry of dirList, an "other folders" row that
 * uses the activity-result launcher, and a Done button.
 */
package plan.jiyiho.cn.melvo.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import plan.jiyiho.cn.melvo.ui.theme.Dim
import plan.jiyiho.cn.melvo.ui.theme.MelvoPalette
import plan.jiyiho.cn.melvo.ui.theme.MvIcons
import plan.jiyiho.cn.melvo.ui.theme.MvText


/**
 * Moves step from the first parameter to the last argument of OnboardingScreenGo, so a caller can
 * supply it first.
 */
private fun OnboardingScreenLambda50_3_1_0(
    step: Int,
    target: Int,
    scope: CoroutineScope,
    index: MutableIntState,
    shown: MutableState<Boolean>,
    ctx: AnchorCtx,
    f: Float,
    anim: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>,
    dirs: MutableState<Set<String>>,
    anchorA: MutableState<Int?>,
    anchorB: MutableState<Int?>,
    anim1: Animatable<Float, AnimationVector1D>,
    flag: MutableState<Boolean>,
    bounds: MutableState<Rect?>,
) {
    OnboardingScreenGo(target, scope, index, shown, ctx, f, anim, visible, dirs, anchorA, anchorB, anim1, flag, bounds, step)
}

/**
 * Takes one of two paths on dismissed. When true, it reads a rect from bounds and hands it to
 * onPicked. When false, it moves to the step after the one OnboardingScreenLambda4 reads from
 * index.
 */
private fun OnboardingScreenLambda50_11_0(
    dismissed: Boolean,
    onPicked: (Rect) -> Unit,
    bounds: MutableState<Rect?>,
    index: MutableIntState,
    target: Int,
    scope: CoroutineScope,
    shown: MutableState<Boolean>,
    ctx: AnchorCtx,
    f: Float,
    anim: Animatable<Float, AnimationVector1D>,
    visible: MutableState<Boolean>,
    dirs: MutableState<Set<String>>,
    anchorA: MutableState<Int?>,
    anchorB: MutableState<Int?>,
    anim1: Animatable<Float, AnimationVector1D>,
    flag: MutableState<Boolean>,
    boundsOut: MutableState<Rect?>,
) {
    if (dismissed) {
        // OnboardingScreenLambda26 may give null; onPicked then gets Rect.Zero, so it never
        // receives null.
        val rect = OnboardingScreenLambda26(bounds)
        onPicked(rect ?: Rect.Zero)
    } else {
        // The target step is one past OnboardingScreenLambda4(index), so a value of 2 goes to step
        // 3. This branch passes boundsOut, not bounds, to OnboardingScreenGo.
        OnboardingScreenGo(target, scope, index, shown, ctx, f, anim, visible, dirs, anchorA, anchorB, anim1, flag, boundsOut, OnboardingScreenLambda4(index) + 1)
    }
}

/**
 * Lays out the folder sheet inside the caller's Column, so the rows stack vertically.
 */
@Composable
private fun ColumnScope.OnboardingScreenLambda50_14(
    palette: MelvoPalette,
    launcher: ManagedActivityResultLauncher<Uri?, Uri?>,
    allSelected: MutableState<Boolean>,
    dirs: MutableState<Set<String>>,
    dirList: MutableState<List<Pair<String, Int>>>,
    pickerOpen: MutableState<Boolean>,
) {
    Text("添加文件夹", style = MvText.section, color = palette.secondary, modifier = Modifier.padding(top = 6.dp, bottom = 6.dp))
    DirSheetRow("所有文件夹", MvIcons.Outlined.folder, OnboardingScreenLambda14(allSelected), null) {
        // Passes the negation of the current all-folders value, together with the current dirs
        // set, so each tap flips that row.
        OnboardingScreenApplyDirs(allSelected, dirs, !OnboardingScreenLambda14(allSelected), OnboardingScreenLambda17(dirs))
    }
    SheetHairline()
    // Each pair is a path and a count. The count is the only non-null fourth argument given to
    // DirSheetRow.
    for ((s, intValue) in OnboardingScreenLambda23(dirList)) {
        val s1 = dirName(s)
        val folder = MvIcons.Outlined.folder
        // The row label uses dirName(s), but the checked state tests the full path s against dirs.
        val contains = OnboardingScreenLambda17(dirs).contains(s)
        DirSheetRow(s1, folder, contains, intValue) {
            OnboardingScreenLambda50_14_1_0_0(s, allSelected, dirs)
        }
        SheetHairline()
    }
    // The "other folders" row is always drawn unchecked. Its tap goes to the launcher with
    // pickerOpen.
    DirSheetRow("其他文件夹", MvIcons.Outlined.folder, false, null) {
        OnboardingScreenLambda50_14_2_0(launcher, pickerOpen)
    }
    SheetHairline()
    Spacer(Modifier.height(Dim.gapSm))
    Box(
        modifier = Modifier
            .padding(horizontal = Dim.margin)
            .fillMaxWidth()
            .height(Dim.btn)
            .clip(RoundedCornerShape(12.dp))
            .background(palette.onSurface)
            .clickable { OnboardingScreenLambda21(pickerOpen, false) },
        contentAlignment = Alignment.Center,
    ) {
        // The text colour depends on palette.isDark: a fixed ARGB colour when dark, and white
        // otherwise.
        val onContrastColor = if (palette.isDark) {
            Color(4279703831)
        } else {
            Color.White
        }
        Text(
            "完成",
            color = onContrastColor,
            style = MvText.button,
        )
    }
    Spacer(Modifier.height(Dim.gap))
}
