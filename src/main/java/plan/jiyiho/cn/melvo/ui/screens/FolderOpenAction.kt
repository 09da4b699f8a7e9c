package plan.jiyiho.cn.melvo.ui.screens

import plan.jiyiho.cn.melvo.data.Folder
import plan.jiyiho.cn.melvo.ui.motion.MorphAnchor

private class FolderOpenAction(
    private val anchor: MorphAnchor,
    private val onOpenDetail: (kind: String, id: String) -> Unit,
    private val folder: Folder,
) : Function0<Unit> {
  override fun invoke() {
    // Arms the anchor first, then opens the folder by its name.
    anchor.arm()
    onOpenDetail("folder", folder.name)
  }
}
