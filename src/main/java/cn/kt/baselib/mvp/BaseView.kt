package cn.kt.baselib.mvp

typealias BaseView = cn.kt.baselib.view.BaseView
