package cn.kt.baselib.net

typealias RequestHelper = cn.kt.baselib.view.BaseView
