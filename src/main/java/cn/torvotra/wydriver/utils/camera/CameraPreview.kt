/*
 * Opens a camera on a TextureView and streams its NV21 preview frames to a CameraPreviewListener,
 * with the settings collected by the builder. start opens the camera at once if the texture is
 * ready; otherwise it registers this object as the texture listener and opens the camera in
 * onSurfaceTextureAvailable. release ends a session, and the texture's destruction also triggers
 * it.
 */
package cn.torvotra.wydriver.utils.camera

import android.graphics.Point
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView

/**
 * 打开相机并把 NV21 预览帧交给 listener
 */
class CameraPreview private constructor(builder: CameraPreviewBuilder) : TextureView.SurfaceTextureListener {
    private val viewSize = builder.viewSize
    private val rotation = builder.rotation
    private val cameraFacing = builder.cameraFacing
    private val isMirror = builder.isMirror
    private val previewView = builder.previewView
    private val listener = builder.listener
    private var camera: Camera? = null

    fun start() {
        previewView?.let {
            if (it.isAvailable) openCamera(it.surfaceTexture) else it.surfaceTextureListener = this
        }
    }

    private fun openCamera(texture: SurfaceTexture) {
        try {
            val info = Camera.CameraInfo()
            // The first camera with the requested facing wins, and if none matches, camera 0 is
            // opened whatever its facing.
            val cameraId = (0 until Camera.getNumberOfCameras()).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == cameraFacing
            } ?: 0
            // info is reloaded because, when no camera matched, the search left it holding the
            // last camera checked.
            Camera.getCameraInfo(cameraId, info)
            val c = Camera.open(cameraId)
            camera = c
            val degrees = rotation * 90
            // Front cameras are mirrored, so the angle is reversed: a front sensor at 270 with
            // rotation 0 gives 90, and a back sensor at 90 with rotation 1 (90 degrees) gives 0.
            val displayOrientation = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                (360 - (info.orientation + degrees) % 360) % 360
            else (info.orientation - degrees + 360) % 360
            c.setDisplayOrientation(displayOrientation)
            val params = c.parameters
            // The supported size whose area is nearest the view's wins, so a 1080x1920 view picks
            // 1920x1080 if it is offered, and an unset view size uses the area of 640x480.
            val area = if (viewSize.x * viewSize.y > 0) viewSize.x * viewSize.y else 640 * 480
            params.supportedPreviewSizes.minByOrNull { Math.abs(it.width * it.height - area) }?.let {
                params.setPreviewSize(it.width, it.height)
            }
            c.parameters = params
            c.setPreviewTexture(texture)
            c.setPreviewCallback { data, cam -> listener?.onPreview(data, cam) }
            c.startPreview()
            // The listener learns the chosen id and angle only after the preview has started, and
            // any exception on the way goes to onCameraError instead.
            listener?.onCameraOpened(c, cameraId, displayOrientation, isMirror)
        } catch (e: Exception) {
            listener?.onCameraError(e)
        }
    }

    fun release() {
        camera?.run {
            // The frame callback is cleared first, so no frame reaches the listener after the
            // stop, and onCameraClosed fires even if no camera was open.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        listener?.onCameraClosed()
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        openCamera(surface)
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        release()
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    class CameraPreviewBuilder {
        internal var viewSize = Point()
        internal var rotation = 0
        internal var cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK
        internal var isMirror = false
        internal var previewView: TextureView? = null
        internal var listener: CameraPreviewListener? = null

        fun setViewSize(size: Point) = apply { viewSize = size }

        fun setRotation(rotation: Int) = apply { this.rotation = rotation }

        fun setCameraFacing(facing: Int) = apply { cameraFacing = facing }

        fun setMirror(mirror: Boolean) = apply { isMirror = mirror }

        fun setPreviewView(view: TextureView) = apply { previewView = view }

        fun setListener(listener: CameraPreviewListener) = apply { this.listener = listener }

        fun build() = CameraPreview(this)
    }
}
