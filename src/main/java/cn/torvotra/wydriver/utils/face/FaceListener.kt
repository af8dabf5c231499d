/*
 * Receives FaceHelper's extraction results or errors on its background worker thread.
 */
package cn.torvotra.wydriver.utils.face

import com.arcsoft.face.FaceFeature

interface FaceListener {
    fun onFail(e: Exception?)

    /**
     * requestId 为请求时的 trackId；提取失败时 faceFeature 为 null
     */
    fun onFaceFeatureInfoGet(faceFeature: FaceFeature?, requestId: Int?)
}
