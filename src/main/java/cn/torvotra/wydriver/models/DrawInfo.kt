package cn.torvotra.wydriver.models

import android.graphics.Rect

/**
 * 人脸框绘制信息
 */
class DrawInfo(var rect: Rect, var sex: Int, var age: Int, var liveness: Int, var name: String)
