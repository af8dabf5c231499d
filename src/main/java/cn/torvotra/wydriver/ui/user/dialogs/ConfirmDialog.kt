package cn.torvotra.wydriver.ui.user.dialogs

typealias ConfirmDialog = ClearConfirmDialog
