package cn.kt.baselib.base

typealias BaseView = cn.kt.baselib.view.BaseView
