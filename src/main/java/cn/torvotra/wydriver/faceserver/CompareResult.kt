/*
 * One face-match outcome: matched name, score, stored feature and track id.
 */
package cn.torvotra.wydriver.faceserver

import com.arcsoft.face.FaceFeature

/**
 * 人脸比对结果
 */
class CompareResult(var userName: String?, var similarity: Float, var faceFeature: FaceFeature?) {
    var trackId = 0
}
