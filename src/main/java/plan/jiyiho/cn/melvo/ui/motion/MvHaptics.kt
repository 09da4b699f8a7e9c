package plan.jiyiho.cn.melvo.ui.motion

/**
 * 全局触感反馈,用**运行期安装的轻回调通道**:
 *  - Compose 宿主(见 Haptics.kt 的 MvHapticsHost)把当前 View 的
 *    `performHapticFeedback` 接进来;
 *  - 没装通道时 [tap] 静默空操作。
 */
object MvHaptics {
    @Volatile private var channel: (() -> Unit)? = null

    /** 用户在设置中开启「触感反馈」(默认 true)。为 false 时 [tap] 被跳过。 */
    @Volatile var enabled: Boolean = true

    /**
     * 发一次触感。同步执行。
     * 没安装通道 → 静默空操作。
     */
    fun tap() {
        if (!enabled) return
        // Reading the field once means a concurrent uninstall cannot null it between check and
        // call.
        val c = channel
        if (c != null) c()
    }

    /** 运行期安装/卸载触感通道。[ok] 为 false 时关闭反馈。 */
    fun install(ok: Boolean, fire: () -> Unit) {
        // With ok false the callback is dropped, so tap does nothing.
        channel = if (ok) fire else null
    }
}
