package cn.torvotra.wydriver.ui.navigation.dialogs

typealias NaviDialog = cn.torvotra.wydriver.ui.common.dialog.NaviDialog
