/*
 * Immutable value record for one audio output: its name, kind and active flag, compared by value.
 */
package plan.jiyiho.cn.melvo.ui.components

data class MvAudioOut(val name: String, val kind: String, val active: Boolean)
