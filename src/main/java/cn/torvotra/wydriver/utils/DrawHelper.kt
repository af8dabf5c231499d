/*
 * Preview and canvas sizes, camera id and mirroring are fixed at construction, and only the camera
 * display orientation can change later.
 */
package cn.torvotra.wydriver.utils

/**
 * 预览与画布的尺寸、方向信息，用于把人脸框映射到画布
 */
class DrawHelper(
    val previewWidth: Int, val previewHeight: Int, val canvasWidth: Int, val canvasHeight: Int,
    private var cameraDisplayOrientation: Int, val cameraId: Int, val isMirror: Boolean
) {
    fun setCameraDisplayOrientation(orientation: Int) {
        cameraDisplayOrientation = orientation
    }
}
