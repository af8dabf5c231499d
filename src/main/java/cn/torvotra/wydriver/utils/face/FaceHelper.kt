/*
 * Runs the face engine on NV21 preview frames. Detection happens synchronously on the caller's
 * thread, while feature extraction is queued on one background thread and reported to the
 * FaceListener. A missing engine or preview size makes the calls return null or report a null
 * feature. release must come last.
 */
package cn.torvotra.wydriver.utils.face

import android.hardware.Camera
import cn.torvotra.wydriver.models.FacePreviewInfo
import cn.torvotra.wydriver.utils.DisplayUtils
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceInfo
import java.util.concurrent.Executors

/**
 * 预览帧人脸检测，特征提取在后台线程进行，结果交给 FaceListener
 */
class FaceHelper private constructor(builder: FaceHelperBuilder) {
    private val faceEngine = builder.faceEngine
    private val previewSize = builder.previewSize
    private val faceListener = builder.faceListener
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * This is computed once from the builder's display rotation, so rotation 1 gives landscape.
     */
    val orientation = DisplayUtils.getScreenOrientation(builder.displayRotation)

    fun detectFaces(nv21: ByteArray): MutableList<FacePreviewInfo>? {
        val engine = faceEngine ?: return null
        val size = previewSize ?: return null
        val faces = ArrayList<FaceInfo>()
        // Any result other than MOK discards the frame and returns null rather than an empty list.
        if (engine.detectFaces(nv21, size.width, size.height, FaceEngine.CP_PAF_NV21, faces) != ErrorInfo.MOK) {
            return null
        }
        // Each face's own faceId becomes its track id.
        return faces.mapTo(ArrayList()) { FacePreviewInfo(it, it.faceId) }
    }

    fun getNameByTrackId(trackId: Int): String? = null

    fun extractFeature(nv21: ByteArray, faceInfo: FaceInfo, width: Int, height: Int, format: Int, trackId: Int) {
        // The single thread runs extractions one at a time in submission order, and the listener
        // is called on that thread.
        executor.execute {
            try {
                val feature = FaceFeature()
                val code = faceEngine?.extractFaceFeature(nv21, width, height, format, faceInfo, feature)
                // A missing engine leaves code null, which also reports a null feature.
                faceListener?.onFaceFeatureInfoGet(if (code == ErrorInfo.MOK) feature else null, trackId)
            } catch (e: Exception) {
                faceListener?.onFail(e)
            }
        }
    }

    fun release() {
        // shutdownNow interrupts the running task and drops the queued ones, and any later execute
        // call is rejected.
        executor.shutdownNow()
    }

    class FaceHelperBuilder {
        internal var faceEngine: FaceEngine? = null
        internal var previewSize: Camera.Size? = null
        internal var faceListener: FaceListener? = null
        internal var displayRotation = 0

        fun setFaceEngine(engine: FaceEngine?) = apply { faceEngine = engine }

        fun setCameraId(cameraId: Int) = this

        fun setPreviewSize(size: Camera.Size?) = apply { previewSize = size }

        fun setFaceListener(listener: FaceListener) = apply { faceListener = listener }

        fun setDisplayRotation(rotation: Int) = apply { displayRotation = rotation }

        fun build() = FaceHelper(this)
    }
}
