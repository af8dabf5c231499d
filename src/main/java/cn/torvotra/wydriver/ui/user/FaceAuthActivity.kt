/*
 * Runs a face-login screen. Once camera and phone-state permissions are granted, it activates the
 * face engine on an IO thread, then loads FaceDatabase, initialises a FaceEngine and opens the
 * front camera preview. Each preview frame goes to FaceHelper for detection. For each tracked face
 * that is new or whose last search failed, a feature extraction is requested, and the resulting
 * feature is matched against FaceDatabase on a computation thread. requestStatusMap, keyed by
 * track id, is the state shared across frames and threads that throttles these requests, and the
 * first match above the threshold opens MainActivity.
 */
package cn.torvotra.wydriver.ui.user

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.hardware.Camera
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.TextureView
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.faceserver.CompareResult
import cn.torvotra.wydriver.faceserver.FaceDatabase
import cn.torvotra.wydriver.models.DrawInfo
import cn.torvotra.wydriver.models.FacePreviewInfo
import cn.torvotra.wydriver.ui.MainActivity
import cn.torvotra.wydriver.utils.DisplayUtils
import cn.torvotra.wydriver.utils.DrawHelper
import cn.torvotra.wydriver.utils.camera.CameraPreview
import cn.torvotra.wydriver.utils.camera.CameraPreviewListener
import cn.torvotra.wydriver.utils.face.FaceHelper
import cn.torvotra.wydriver.utils.face.FaceListener
import cn.torvotra.wydriver.views.FaceRectView
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.ext.addDisposable
import cn.kt.baselib.ext.hide
import cn.kt.baselib.ext.ioThread
import cn.kt.baselib.ext.mainThread
import cn.kt.baselib.ext.show
import cn.kt.baselib.ext.showBackButton
import cn.kt.baselib.ext.showToast

import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceFeature
import com.arcsoft.face.VersionInfo
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subscribers.DisposableSubscriber

import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

/*
 * 人脸登录
 * 调用arcsoft的人脸验证
 **/
class FaceAuthActivity : TitleActivity() {
    /**
     * Kept so that a retry of initCamera and onDestroy can release the open preview. It is null
     * before initCamera runs and after onDestroy.
     */
    private var cameraPreview: CameraPreview? = null
    private var drawHelper: DrawHelper? = null
    /**
     * Set in onCameraOpened. Until then onPreview requests no feature extraction, because that
     * step requires a non-null preview size.
     */
    private var previewSize: Camera.Size? = null
    private var faceEngine: FaceEngine? = null
    private var faceHelper: FaceHelper? = null
    private val statusReady = 0
    /**
     * Makes sure MainActivity is started only once, even when several tracks or frames match
     * before finish takes effect.
     */
    private var authSucceeded = false
    /**
     * Passed to FaceEngine.init and FaceHelper. The camera that is actually opened is chosen by
     * cameraFacing, and DrawHelper gets the id reported by the camera callback.
     */
    private val cameraId = 1
    private val maxDetectNum = 50
    // trackId -> 请求状态：0 搜索中，1 成功，2 失败
    private val requestStatusMap: ConcurrentHashMap<Int, Int> = ConcurrentHashMap()
    /**
     * Starts at -1, so unInitEngine does nothing unless init actually returned MOK.
     */
    private var engineInitCode = -1
    /**
     * The comparison is strictly greater, so a similarity of exactly 0.85 does not log in.
     */
    private val similarThreshold: Float = 0.85f

    private val statusProcessing = 1
    /**
     * Marks a track whose last search ended without success, so onPreview may request a new
     * extraction for it on a later frame.
     */
    private val statusDone = 2

    /**
     * 注册状态
     */
    private var registerStatus = statusDone
    private var compareResultList: ArrayList<CompareResult>? = ArrayList()
    private val cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT

    /**
     * The retry message is hidden at the end because activation runs asynchronously. It reappears
     * only when activation or init fails.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_auth)
        title = "认证登录"
        showBackButton(backView)
        tv_right.text = "密码登录"
        // Starts password login with request code 2, which onActivityResult checks, and finishes
        // this screen immediately.
        tv_right.setOnClickListener {
            startActivityForResult<LoginActivity>(2, "type" to 1)
            this.finish()
        }
        //保持亮屏
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // RxPermissions emits one combined boolean, so refusing either permission closes the
        // screen.
        val check = RxPermissions(this).request(
            Manifest.permission.CAMERA//相机
            , Manifest.permission.READ_PHONE_STATE
        ).subscribe{
            if (it) {
                activateEngine()
            } else {
                Toast.makeText(this, "请先开启运行必须的权限", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
        addDisposable(check, this)
        // Tapping the error message hides it and repeats the whole chain: activation, then
        // database and engine init, then camera.
        findViewById<TextView>(R.id.tv_error_msg).setOnClickListener {
            hide(findViewById<TextView>(R.id.tv_error_msg))
            activateEngine()
        }
        hide(findViewById<TextView>(R.id.tv_error_msg))
    }

    /**
     * 激活faceEngine
     */
    private fun activateEngine() {
        // FaceEngine.active runs on an IO thread and its code is handled on the main thread. MOK
        // and already-activated take the same path.
        Flowable.just("").ioThread().flatMap {
            Flowable.just(
                FaceEngine().active(
                    this,
                    "YOUR_APP_ID",
                    "YOUR_SDK_KEY"
                )
            )
        }.mainThread().subscribe { code ->
            when (code) {
                ErrorInfo.MOK -> {
                    showToast("激活成功")
                    FaceDatabase.getInstance().init(this)
                    initEngine()
                }
                ErrorInfo.MERR_ASF_ALREADY_ACTIVATED -> {
                    showToast("已经激活")
                    FaceDatabase.getInstance().init(this)
                    initEngine()
                }
                else -> {
                    // Any other code leaves the engine uninitialised and offers the retry message,
                    // showing the code in the toast.
                    showToast("激活失败$code")
                    show(findViewById<TextView>(R.id.tv_error_msg))
                    val tv_error_msg = findViewById<TextView>(R.id.tv_error_msg)
                    tv_error_msg.text = "人脸识别激活失败，点击重试"
                }
            }
        }
    }

    /**
     * 初始化相机
     */
    private fun initCamera() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        //预览窗口
        val textureView = TextureView(this)
        textureView.layoutParams =
            FrameLayout.LayoutParams(matchParent, matchParent)
        //初始化FaceHelper
        val faceListener = object : FaceListener {
            override fun onFail(e: Exception?) {
                e?.printStackTrace()
            }

            // A null feature marks the entry done so a later frame can retry it. requestId is the
            // key under which onPreview stored the track's status.
            override fun onFaceFeatureInfoGet(
                faceFeature: FaceFeature?,
                requestId: Int?
            ) {
                if (faceFeature != null) {
                    searchFace(faceFeature, requestId)
                } else {
                    requestStatusMap[requestId!!] = this@FaceAuthActivity.statusDone
                }
            }
        }

        val cameraListener: CameraPreviewListener = object : CameraPreviewListener {
            override fun onCameraOpened(
                camera: Camera,
                cameraId: Int,
                displayOrientation: Int,
                isMirror: Boolean
            ) {
                //初始化时做一次
                val previewParams = camera.parameters
                // The preview size, DrawHelper and FaceHelper are built here because they need the
                // camera's real parameters. FaceHelper also needs the engine from initEngine.
                previewSize = previewParams.previewSize
                drawHelper = DrawHelper(
                    previewSize?.width ?: 0,
                    previewSize?.height ?: 0,
                    textureView.width,
                    textureView.height,
                    displayOrientation, cameraId, isMirror
                )
                // Uses the activity's cameraId field, not the callback parameter of the same name.
                faceHelper = FaceHelper.FaceHelperBuilder()
                    .setFaceEngine(faceEngine)
                    .setCameraId(this@FaceAuthActivity.cameraId)
                    .setPreviewSize(previewSize)
                    .setFaceListener(faceListener)
                    .setDisplayRotation(DisplayUtils.getDisplayRotation(application))
                    .build()
            }

            // Called for every frame. It clears the overlay, detects faces, then requests features
            // only for tracks that are not already pending or matched.
            override fun onPreview(nv21: ByteArray, camera: Camera) {
                //绘制rect
                if (findViewById<FaceRectView>(R.id.face_rect_view) != null) {
                    findViewById<FaceRectView>(R.id.face_rect_view).clear()
                }
                // Until FaceHelper exists, the empty list makes the frame a no-op.
                val ftFaceList: MutableList<FacePreviewInfo> =
                    faceHelper?.detectFaces(nv21) ?: ArrayList()
                if (findViewById<FaceRectView>(R.id.face_rect_view) != null && null != drawHelper) {
                    val drawInfoList: MutableList<DrawInfo> = ArrayList()
                    for (i in ftFaceList.indices) {
                        drawInfoList.add(
                            DrawInfo(
                                ftFaceList[i].faceInfo.rect,
                                -1,
                                0,
                                -1,
                                faceHelper?.getNameByTrackId(ftFaceList[i].getTrackId())
                                    ?: ftFaceList[i].getTrackId().toString()
                            )
                        )
                    }
                }
                if (registerStatus == statusReady) {
                    ftFaceList.size
                }
                if (ftFaceList.size > 0 && previewSize != null) {
                    for (i in ftFaceList.indices) {
                        //只对未请求过或上次失败的人脸发起请求
                        if (requestStatusMap[ftFaceList[i].trackId] != null) {
                            val status = requestStatusMap[ftFaceList[i].trackId]
                            if (status != statusDone) {
                                continue
                            }
                        }
                        // Marked as searching before the asynchronous extraction, so the frames
                        // that follow do not queue duplicates for the same track.
                        requestStatusMap[ftFaceList[i].trackId] = 0
                        faceHelper?.extractFeature(
                            nv21,
                            ftFaceList[i].faceInfo,
                            previewSize?.width ?: 0,
                            previewSize?.height ?: 0,
                            FaceEngine.CP_PAF_NV21,
                            ftFaceList[i].trackId
                        )
                    }
                }
            }

            override fun onCameraError(e: Exception) {
                e.printStackTrace()
            }

            // Only the overlay helper is told about the new orientation.
            override fun onCameraChanged(cameraId: Int, displayOrientation: Int) {
                if (drawHelper != null) {
                    drawHelper?.setCameraDisplayOrientation(displayOrientation)
                }
            }

            override fun onCameraClosed() {
            }
        }

        // A retry builds a new preview, so the one opened before is released first.
        cameraPreview?.release()
        cameraPreview =
            CameraPreview.CameraPreviewBuilder()
                .setViewSize(Point(textureView.measuredWidth, textureView.measuredHeight))
                .setRotation(windowManager.defaultDisplay.rotation)
                .setCameraFacing(cameraFacing)
                .setMirror(false)
                .setPreviewView(textureView)
                .setListener(cameraListener)
                .build()
        // The old views in fl_previewView are removed before the new TextureView is added, so a
        // retry leaves a single preview view.
        cameraPreview?.start()
        findViewById<FrameLayout>(R.id.fl_previewView)
            .removeAllViews()
        findViewById<FrameLayout>(R.id.fl_previewView)
            .addView(textureView)
    }

    /**
     * 初始化引擎
     */
    private fun initEngine() {
        // A fresh FaceEngine is used for init; the instance created for activation is not kept.
        faceEngine = FaceEngine()
        // The result is stored so unInitEngine can tell whether there is anything to uninitialise.
        engineInitCode = faceEngine?.init(
            this,
            0L,
            DisplayUtils.getFaceOrientation(this),
            16,
            cameraId,
            37
        ) ?: -1
        val versionInfo = VersionInfo()
        faceEngine?.getVersion(versionInfo)
        // On failure the camera is not opened. Tapping the retry message re-runs activation, then
        // init.
        if (engineInitCode != ErrorInfo.MOK) {
            val msg = "初始化失败"
            Toast.makeText(
                this,
                msg,
                Toast.LENGTH_SHORT
            ).show()
            show(findViewById<TextView>(R.id.tv_error_msg))
            val tv_error_msg = findViewById<TextView>(R.id.tv_error_msg)
            tv_error_msg.text = "人脸识别初始化失败，点击重试"
            return
        }
        // The camera opens only after a successful init, because FaceHelper is built with this
        // engine when the camera reports it is open.
        initCamera()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 2 is the password login started from the title bar. An OK result from it
        // closes this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            finish()
        }
    }

    /**
     * 根据当前的feature，遍历数据库图片寻找和当前照片匹配的脸
     */
    private fun searchFace(frFace: FaceFeature, requestId: Int?) {
        // Matching runs on a computation thread. No match is turned into an error, so onError
        // marks the track done.
        Flowable.just("").flatMap {
            val faceInfo = FaceDatabase.getInstance().findMatch(frFace)
            if (faceInfo != null) {
                Flowable.just(faceInfo)
            } else {
                Flowable.error<CompareResult>(Exception(""))
            }
        }.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : DisposableSubscriber<CompareResult?>() {
                override fun onComplete() {
                }

                // Every path except a match above the threshold writes statusDone, which lets that
                // track be searched again on a later frame.
                override fun onNext(compareResult: CompareResult?) {
                    if (compareResult == null || compareResult.faceFeature == null) {
                        requestStatusMap[requestId!!] = statusDone
                        return
                    }
                    // Example: similarity 0.9 passes, the track is set to 1 and is never searched
                    // again. A score of 0.85 or below sets it to 2.
                    if (compareResult.similarity > similarThreshold) {
                        //识别成功，进入首页
                        if (compareResultList == null) {
                            requestStatusMap[requestId!!] = statusDone
                            return
                        }
                        for (compareResult1 in compareResultList!!) {
                            val trackId = compareResult1.trackId
                            if (requestId != null && trackId == requestId) {
                                break
                            }
                        }
                        requestStatusMap[requestId!!] = 1
                        // Later matches still set their track to 1 but do nothing else.
                        if (!authSucceeded) {
                            authSucceeded = true
                            startActivity<MainActivity>()
                            finish()
                        }
                    } else {
                        requestStatusMap[requestId!!] = statusDone
                    }
                }

                // Reached for the no-match case as well as for real failures; both leave the track
                // open for retry.
                override fun onError(e: Throwable?) {
                    e?.printStackTrace()
                    requestStatusMap[requestId!!] = statusDone
                }

            })
    }

    /**
     * Stores unInit's result, so engineInitCode reflects the engine's state after the call.
     */
    private fun unInitEngine() {
        if (engineInitCode == ErrorInfo.MOK) {
            engineInitCode = faceEngine?.unInit() ?: -1
        }
    }

    /**
     * Releases the camera before the engine is uninitialised and the face database is released.
     */
    override fun onDestroy() {
        cameraPreview?.let {
            it.release()
            cameraPreview = null
        }
        // When FaceHelper exists, the display orientation is restored from its value before it is
        // released. Otherwise, for example when the camera never opened, the elvis branch only
        // uninitialises the engine.
        faceHelper?.let {
            unInitEngine()
            DisplayUtils.setDisplayOrientation(this@FaceAuthActivity, it.orientation)
            it.release()
        } ?: unInitEngine()
        FaceDatabase.getInstance().release()//释放内存
        super.onDestroy()
    }
}
