/*
 * Three window-size buckets that MvWindowInfo maps to column counts and margins.
 */
package plan.jiyiho.cn.melvo.ui.adaptive

enum class MvWindowClass { COMPACT, MEDIUM, EXPANDED }
