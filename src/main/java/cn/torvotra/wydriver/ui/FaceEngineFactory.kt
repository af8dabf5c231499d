/*
 * Supplies a new FaceEngine instance on each invocation.
 */
package cn.torvotra.wydriver.ui

import com.arcsoft.face.FaceEngine

internal object FaceEngineFactory : () -> FaceEngine {
    override fun invoke(): FaceEngine = FaceEngine()
}
