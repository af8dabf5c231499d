// Stand-in for the ArcSoft face engine (2.x API). active() is a licence check against the vendor's server: this
// stand-in always refuses it, so init() reports "not activated" and every other call returns an error, finding nothing.
package com.arcsoft.face

import android.content.Context

/**
 * No argument is read, so the output lists and objects passed in are left unchanged.
 */
class FaceEngine {
    fun active(context: Context?, appId: String?, sdkKey: String?): Int = ErrorInfo.MERR_ASF_ACTIVATION_FAIL

    fun init(context: Context?, detectMode: Long, detectFaceOrientPriority: Int, detectFaceScaleVal: Int,
             detectFaceMaxNum: Int, combinedMask: Int): Int = ErrorInfo.MERR_ASF_NOT_ACTIVATED

    fun detectFaces(data: ByteArray?, width: Int, height: Int, format: Int, faceInfoList: MutableList<FaceInfo>?): Int =
        ErrorInfo.MERR_ASF_NOT_ACTIVATED

    fun process(data: ByteArray?, width: Int, height: Int, format: Int, faceInfoList: List<FaceInfo>?, combinedMask: Int): Int =
        ErrorInfo.MERR_ASF_NOT_ACTIVATED

    fun getGender(genderInfoList: MutableList<GenderInfo>?): Int = ErrorInfo.MERR_ASF_NOT_ACTIVATED

    fun extractFaceFeature(data: ByteArray?, width: Int, height: Int, format: Int, faceInfo: FaceInfo?, feature: FaceFeature?): Int =
        ErrorInfo.MERR_ASF_NOT_ACTIVATED

    fun compareFaceFeature(feature1: FaceFeature?, feature2: FaceFeature?, faceSimilar: FaceSimilar?): Int =
        ErrorInfo.MERR_ASF_NOT_ACTIVATED

    fun getVersion(versionInfo: VersionInfo?): Int = ErrorInfo.MERR_ASF_NOT_ACTIVATED

    fun unInit(): Int = ErrorInfo.MERR_ASF_NOT_ACTIVATED

    companion object {
        const val CP_PAF_BGR24 = 513
        const val CP_PAF_NV21 = 2050
        const val ASF_DETECT_MODE_IMAGE = 0xFFFFFFFFL
        const val ASF_OP_ALL_OUT = 5
        const val ASF_FACE_DETECT = 1
        const val ASF_FACE_RECOGNITION = 4
    }
}
