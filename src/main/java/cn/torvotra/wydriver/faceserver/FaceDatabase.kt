/*
 * Keeps the face engine and the enrolled features in one process-wide instance. init must run
 * before compare: it releases any earlier engine, starts a new one and loads every enrolled
 * feature file. compare then scores a probe against each stored feature and keeps the best. All
 * three entry points are synchronized, so release cannot run in the middle of a comparison.
 */
package cn.torvotra.wydriver.faceserver

import android.content.Context
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.FaceSimilar
import java.io.File

/**
 * 本地人脸库：filesDir/face 下每个文件是一个人脸特征（文件名为用户名）
 */
class FaceDatabase private constructor() {
    private val features = HashMap<String, FaceFeature>()
    private var faceEngine: FaceEngine? = null

    @Synchronized
    fun init(context: Context) {
        release()
        faceEngine = FaceEngine().apply {
            init(context, FaceEngine.ASF_DETECT_MODE_IMAGE, FaceEngine.ASF_OP_ALL_OUT, 16, 1,
                FaceEngine.ASF_FACE_DETECT or FaceEngine.ASF_FACE_RECOGNITION)
        }
        // A missing face directory gives null from listFiles, and so an empty library.
        File(context.filesDir, "face").listFiles()?.forEach { features[it.name] = FaceFeature(it.readBytes()) }
    }

    /**
     * 返回相似度最高的人脸，库为空或比对失败时返回 null
     */
    @Synchronized
    fun compare(feature: FaceFeature): CompareResult? {
        val engine = faceEngine ?: return null
        var result: CompareResult? = null
        val similar = FaceSimilar()
        features.forEach { (name, f) ->
            if (engine.compareFaceFeature(feature, f, similar) == ErrorInfo.MOK && similar.score > (result?.similarity ?: -1f)) {
                result = CompareResult(name, similar.score, f)
            }
        }
        return result
    }

    fun findMatch(feature: FaceFeature) = compare(feature)

    @Synchronized
    fun release() {
        faceEngine?.unInit()
        faceEngine = null
        features.clear()
    }

    companion object {
        private val instance = FaceDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}
