/*
 * Maps each incoming string to a Flowable holding the face database's comparison result for the
 * feature given at construction; the string takes no part in the comparison.
 */
package cn.torvotra.wydriver.ui.user

import cn.torvotra.wydriver.faceserver.CompareResult
import cn.torvotra.wydriver.faceserver.FaceDatabase
import com.arcsoft.face.FaceFeature
import io.reactivex.Flowable
import io.reactivex.functions.Function

class FeatureCompareFunction(private val feature: FaceFeature) : Function<String, Flowable<CompareResult>> {
    override fun apply(t: String): Flowable<CompareResult> {
        return compareFeature(t)
    }

    private fun compareFeature(userKey: String): Flowable<CompareResult> {
        val faceSimilar = FaceDatabase.getInstance().compare(feature)
        // A null match is emitted as an error rather than as an item.
        return if (faceSimilar == null) {
            Flowable.error(Exception(""))
        } else {
            Flowable.just(faceSimilar)
        }
    }
}
