/*
 * Collects a driver's face photo, checks it with the ArcSoft face engine, then uploads it and
 * submits the driver registration. onCreate asks for the phone-state permission, and granting it
 * activates and initialises the engine. onCreate also loads app settings to find the
 * driver-protocol page. A picked photo goes through SelectPhotoDialog and CropImageActivity
 * (request codes 0 and 1), and the cropped file then goes to checkFace. checkFace fills headPath
 * only when a detected face's gender matches registerBody. Submit needs headPath and the agreement
 * toggle; updateHead then uploads, registers and returns RESULT_OK. The fields isEngineOk and
 * faceEngineCode carry the engine state from activation and init into checkFace and onDestroy.
 */
package cn.torvotra.wydriver.ui.user

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import cn.torvotra.wydriver.R
import cn.torvotra.wydriver.application.MApplication
import cn.torvotra.wydriver.endpoint.ApiConfig
import cn.torvotra.wydriver.endpoint.ApiService
import cn.torvotra.wydriver.models.AppSetting
import cn.torvotra.wydriver.models.RegisterBody
import cn.torvotra.wydriver.utils.ImageUtils
import cn.torvotra.wydriver.utils.writeException
import cn.kt.baselib.activity.CropImageActivity
import cn.kt.baselib.activity.SelectPhotoDialog
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.net.DataSubscriber
import cn.kt.baselib.utils.bindLifecycle
import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.mainScheduler
import com.arcsoft.face.ErrorInfo
import com.arcsoft.face.FaceEngine
import com.arcsoft.face.FaceInfo
import com.arcsoft.face.GenderInfo
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Flowable
import io.reactivex.subscribers.DisposableSubscriber
import kotlinx.android.synthetic.main.activity_face_regitster.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import java.io.File

class FaceRegisterActivity : TitleActivity(){

    /**
     * Set to true on the main thread once activation returns an accepted code. checkFace reads it
     * on an IO thread and refuses to detect while it is false.
     */
    private var isEngineOk = false

    private var needCheck = false

    /**
     * Decoded photo from the latest checkFace. The engine works on a mutable ARGB_8888 copy of it,
     * never on this bitmap itself.
     */
    private var mBitmap: Bitmap? = null

    /**
     * Read on first use from the "data" extra. If that extra is missing, the cast fails at that
     * point, which is inside checkFace or updateHead.
     */
    private val registerBody by lazy {
        intent.getSerializableExtra("data") as RegisterBody
    }

    /**
     * Path of the last photo that passed checkFace. Submit is blocked while it is empty.
     */
    private var headPath = ""

    private val faceEngine: FaceEngine by lazy { FaceEngine() }

    /**
     * Holds -1 until initEngine stores init's result. checkFace requires it to equal
     * ErrorInfo.MOK, and unInitEngine overwrites it with unInit's result.
     */
    private var faceEngineCode = -1
    private var tempPath = ""

    /**
     * Relative path of the protocol page, taken from the "driverProtocolH5" setting and appended
     * to ApiConfig.baseUrl. It stays empty until the settings load.
     */
    private var protocol = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face_regitster)
        setTitle("照片认证")
        // The permission result drives engine activation, so face checking depends on this call.
        requestPhonePermission()

        headView.setOnClickListener {
            startActivityForResult<SelectPhotoDialog>(0)
        }
        tv_protocol.setOnClickListener {
            // If the settings have not loaded yet, they are fetched with needJump set, so the page
            // opens as soon as they arrive.
            if (protocol.isEmpty()) {
                showDialog(canCancel = false)
                getAppSetting(true)
            } else {
                startActivity<WebViewActivity>("url" to ApiConfig.baseUrl + protocol, "title" to "司机协议")
            }
        }
        // The agreement checkbox is modelled by the view's selected state, which the submit
        // handler reads.
        tv_protocol_agree.setOnClickListener { it.isSelected = !it.isSelected }
        tv_submit.setOnClickListener {
            if (headPath.isEmpty()) {
                Toast.makeText(this, "请先上传有效的照片", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val selected = tv_protocol_agree.isSelected
            if (!selected) {
                Toast.makeText(this, "请先阅读并同意公交网约车司机协议及隐私政策", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            updateHead()
        }
        // Tapping the tip retries permission and activation, but only while the engine is not
        // active. The tip also shows any activation or check error.
        tv_tip.setOnClickListener {
            if (!isEngineOk) {
                requestPhonePermission()
            }
        }

        // Settings cached on MApplication are reused when present, and the early return skips both
        // the blocking dialog and the network fetch.
        if (application is MApplication) {
            val app = application as MApplication
            if (!app.appSetting.isEmpty()) {
                refreshData(app.appSetting)
                return
            }
        }
        showDialog(canCancel = false)
        getAppSetting()
    }

    private fun requestPhonePermission() {
        // A denied permission closes the activity. bindLifecycle ties the subscription to this
        // activity's lifecycle.
        RxPermissions(this)
                .request(Manifest.permission.READ_PHONE_STATE)
                .subscribe {
                    if (it) {
                        activeFace()
                    } else {
                        Toast.makeText(this, "请先开启运行必须的权限", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }.bindLifecycle(this)
    }

    private fun getAppSetting(needJump: Boolean = false) {
        ApiService.request(ApiConfig.apiService, "more/queryAppSet")
                .mainScheduler()
                .subscribe(object : DataSubscriber<ArrayList<AppSetting>>(needFinish = true, v = this, c = this) {
                    override fun onSuccess(data: ArrayList<AppSetting>?) {
                        refreshData(data, needJump)
                    }
                })
    }

    private fun refreshData(list: ArrayList<AppSetting>?, needJump: Boolean = false) {
        // Every setting is scanned, so if several carry the key, the last one wins. A null
        // valueStr becomes an empty string, and when no setting matches, protocol keeps its
        // previous value.
        list?.forEach {
            if (it.keyStr == "driverProtocolH5") {
                protocol = it.valueStr ?: ""
            }
        }

        // needJump is true only on the path started by the protocol click, so the page opens right
        // after the fetch completes.
        if (needJump) {
            startActivity<WebViewActivity>("url" to ApiConfig.baseUrl + protocol, "title" to "司机协议")
        }
    }

    private fun activeFace() {
        // Activation runs on an IO thread, and its result code is handled back on the main thread.
        // Codes 0 and 90114 are accepted. Any other code leaves isEngineOk false and shows the
        // retry tip.
        Flowable.just("")
                .ioScheduler()
                .flatMap { Flowable.just(FaceEngine().active(this, "YOUR_APP_ID", "YOUR_SDK_KEY")) }
                .mainScheduler()
                .subscribe {
                    when (it) {
                        0, 90114 -> {
                            isEngineOk = true
                            initEngine()
                        }
                        else -> {
                            tv_tip.text = "人脸检测未激活成功！点击重试"
                            log("激活失败$it")
                            writeException(Throwable("----激活失败$it"))
                        }
                    }
                }.bindLifecycle(this)
    }

    private fun initEngine() {
        // Initialises the engine in image detection mode with these arguments passed as is. The
        // same 16 is also passed to process in checkFace.
        faceEngineCode = faceEngine.init(
                this,
                FaceEngine.ASF_DETECT_MODE_IMAGE,
                5,
                16,
                10,
                21
        )
    }

    private fun updateHead() {
        showDialog(canCancel = false)
        // Upload and registration run as one chain. A failure in either step reaches
        // DataSubscriber, and only full success sets RESULT_OK and finishes.
        val flatMap = Flowable.just(headPath)
                .ioScheduler()
                .flatMap {
                    ApiConfig.uploadFile(this, File(it))
                }.flatMap {
                    // This must be set before toMap or toMapWithVehicle runs below, because the
                    // registration map is built from registerBody.
                    registerBody.faceRecognitionUrl = it

                    log(it)
                    //去注册
                    registerBody.run {
                        // A driverType of "1" sends toMap(). Any other value, including null,
                        // sends toMapWithVehicle().
                        when {
                            driverType == "1" -> ApiConfig.apiService.post("driver/register", toMap())
                            else -> ApiConfig.apiService.post("driver/register", toMapWithVehicle())
                        }
                    }.ioScheduler()
                }

        flatMap.mainScheduler().subscribe(object : DataSubscriber<Any>(needFinish = true, v = this, c = this) {
            override fun onSuccess(data: Any?) {
                setResult(RESULT_OK)
                finish()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results are ignored, so cancelling the picker or cropper keeps the previous
        // photo and headPath.
        if (resultCode != RESULT_OK)
            return

        if (requestCode == 0) {
            data?.let {
                // The chosen image's URI is passed to the cropper with mode 1 and size 800,
                // unchanged.
                startActivityForResult<CropImageActivity>(1,
                        "uri" to it.getStringExtra(SelectPhotoDialog.uriKey), "mode" to 1, "size" to 800)
            }
        } else if (requestCode == 1) {
            data?.let {
                val path = it.getStringExtra("data")
                // The cropped image is shown at once, before the face check has finished.
                headView.setImageURI("file://$path")

                showDialog("图片检测中...", false)

                // Cleared before the check, so a new unchecked photo can never be submitted under
                // an old passing path.
                headPath = ""
                tv_tip.text = ""
                checkFace(path)
            }
        } else if (requestCode == 2) {
            setResult(RESULT_OK)
            finish()
        }
    }

    private fun checkFace(path: String) {
        // Runs on an IO thread. Each failed step becomes an error Flowable whose message ends up
        // in tv_tip. The checks run in this order: engine active, engine initialised, bitmap
        // decoded, bitmap prepared, bytes produced.
        Flowable.just(path)
                .ioScheduler()
                .flatMap {
                    mBitmap = ImageUtils.uriToBitmap(Uri.fromFile(File(path)), this)
                    // The copy is null when decoding failed, and that case is caught below.
                    val bitmapCopy = mBitmap?.copy(Bitmap.Config.ARGB_8888, true)
                    if (!isEngineOk) {
                        return@flatMap Flowable.error<Any>(Exception("人脸检测未激活成功！点击重试"))
                    }
                    if (faceEngineCode != ErrorInfo.MOK) {
                        return@flatMap Flowable.error<Any>(Exception("人脸检测未初始化成功！code:$faceEngineCode"))
                    }

                    if (bitmapCopy == null) {
                        return@flatMap Flowable.error<Any>(Exception("检测图片为空"))
                    }

                    val bitmap = ImageUtils.prepareBitmap(bitmapCopy)
                            ?: return@flatMap Flowable.error<Any>(Exception("检测图片为空"))

                    val width = bitmap.width
                    val height = bitmap.height
                    // The bytes are passed below in CP_PAF_BGR24 format, together with the
                    // prepared bitmap's own width and height.
                    val frameData = ImageUtils.toBytes(bitmap)
                            ?: return@flatMap Flowable.error<Any>(Exception("无法处理上传的图片，请重新上传"))

                    val ftFaceList = arrayListOf<FaceInfo>()
                    // The engine is held while in use, so onDestroy's unInit waits for the call.
                    synchronized(faceEngine) { faceEngine.detectFaces(frameData, width, height, FaceEngine.CP_PAF_BGR24, ftFaceList) }
                    // Detection fills ftFaceList, then process and getGender run on the same
                    // frame. For example, gender 1 with registerBody.gender "女" emits path, while
                    // gender 0 with "女" emits the gender-mismatch error.
                    if (ftFaceList.size > 0) {
                        val processCode = synchronized(faceEngine) { faceEngine.process(frameData, width, height, FaceEngine.CP_PAF_BGR24, ftFaceList, 16) }
                        if (processCode == ErrorInfo.MOK) {
                            val genderList = arrayListOf<GenderInfo>()
                            val genderResult = synchronized(faceEngine) { faceEngine.getGender(genderList) }

                            if (genderResult == ErrorInfo.MOK && genderList.isNotEmpty()) {
                                // A gender value of 0 maps to "男" and 1 to "女"; an unknown gender
                                // matches neither. Only the first detected face is compared, and it
                                // must equal registerBody.gender exactly.
                                val gender = when {
                                    genderList[0].gender == 0 -> "男"
                                    genderList[0].gender == 1 -> "女"
                                    else -> null
                                }
                                // TextUtils.equals treats two nulls as equal. A null
                                // registerBody.gender therefore matches a face of unknown gender.
                                if (TextUtils.equals(registerBody.gender, gender)) {
                                    Flowable.just<Any>(path)
                                } else {
                                    Flowable.error<Any>(Exception("请上传和注册性别相同的本人照片"))
                                }
                            } else {
                                return@flatMap Flowable.error<Any>(Exception("未检测到人脸"))
                            }
                        } else {
                            return@flatMap Flowable.error<Any>(Exception("未检测到人脸"))
                        }
                    } else {
                        return@flatMap Flowable.error<Any>(Exception("未检测到人脸"))
                    }
                }
                .mainScheduler()
                .subscribeWith(object : DisposableSubscriber<Any>() {
                    // Reached only when the whole check passes. Storing path here is what enables
                    // submit.
                    override fun onNext(key: Any?) {
                        dismissDialog()
                        headPath = path
                    }

                    // On failure headPath stays empty, the error message becomes the tip, and the
                    // exception is recorded.
                    override fun onError(e: Throwable?) {
                        dismissDialog()
                        tv_tip.text = e?.message
                        this@FaceRegisterActivity.writeException(e)
                    }

                    override fun onComplete() {
                    }
                }).bindLifecycle(this)
    }

    private fun unInitEngine() {
        // Takes the same lock as detection, so unInit cannot run while detectFaces, process or
        // getGender holds the engine.
        faceEngineCode = synchronized(faceEngine) { faceEngine.unInit() }
    }

    override fun onDestroy() {
        // faceEngine is lazy, so if no photo was ever checked and init never ran, this line first
        // creates the engine and then uninitialises it.
        unInitEngine()
        super.onDestroy()
    }
}
