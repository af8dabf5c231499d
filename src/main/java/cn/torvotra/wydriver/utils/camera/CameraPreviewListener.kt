/*
 * Defines the CameraPreview callbacks: the camera opening with its chosen id and angle, each NV21
 * frame, a failure, and the camera closing.
 */
package cn.torvotra.wydriver.utils.camera

import android.hardware.Camera

interface CameraPreviewListener {
    fun onCameraOpened(camera: Camera, cameraId: Int, displayOrientation: Int, isMirror: Boolean)

    fun onPreview(nv21: ByteArray, camera: Camera)

    fun onCameraError(e: Exception)

    fun onCameraChanged(cameraId: Int, displayOrientation: Int)

    fun onCameraClosed()
}
