package plan.jiyiho.cn.melvo.ui
